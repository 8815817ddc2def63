/*
 * The rental in progress: the shared rental fields plus the riding start, the allowed actions, the
 * end checklist and the tutorial steps. The JSON "status" field lands in statusRaw.
 */
package com.zendavio.smascorelib.entities.rental

import com.google.gson.annotations.SerializedName
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep
import com.zendavio.smascorelib.entities.vehicle.Position
import com.zendavio.smascorelib.entities.vehicle.RentalVehicle
import com.zendavio.smascorelib.utils.ParsingHelper
import org.joda.time.DateTime

data class CurrentRental(
    override val id: String,
    override val reservedUntil: DateTime,
    override val previousTotalRidingDuration: Int,
    override val previousTotalParkingDuration: Int,
    override val createdAt: DateTime,
    @SerializedName("status") override val statusRaw: String,
    override val vehicle: RentalVehicle,
    override val firstRidingPosition: Position?,
    override val city: City,
    val firstRidingAt: DateTime?,
    val possibleActions: PossibleActions,
    val endRentalChecklist: List<String>,
    val tutorial: List<TutorialStep>
) : BasicRental() {
    /**
     * Computed on every read; a status other than RESERVED, RIDING or PARKING, such as "FINISHED",
     * gives null. It has no backing field, so Gson never touches it.
     */
    val status: CurrentRentalStatus?
        get() = ParsingHelper.getEnumValueOrNull(CurrentRentalStatus::class.java, statusRaw)
}
