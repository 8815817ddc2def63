/*
 * Holds an ended rental as read from JSON with Gson. The fields shared with other rentals override
 * BasicRental, and the JSON "status" key fills statusRaw. The typed status and the two price
 * checks are worked out on demand from statusRaw and the optional price, so nothing derived is
 * stored.
 */
package com.zendavio.smascorelib.entities.rental

import com.google.gson.annotations.SerializedName
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.vehicle.Position
import com.zendavio.smascorelib.entities.vehicle.RentalVehicle
import com.zendavio.smascorelib.utils.ParsingHelper
import org.joda.time.DateTime

data class FinishedRental(
        override val id: String,
        override val reservedUntil: DateTime,
        override val previousTotalRidingDuration: Int,
        override val previousTotalParkingDuration: Int,
        override val createdAt: DateTime,
        @SerializedName("status") override val statusRaw: String,
        override val vehicle: RentalVehicle,
        override val firstRidingPosition: Position?,
        override val city: City,
        val drivenDistance: Double,
        val finishedSuccessfulAt: DateTime,
        val finishedSuccessfulPosition: Position?,
        val price: RentalPrice?,
        val firstRidingAt: DateTime
) : BasicRental() {

    /**
     * Recomputed from statusRaw on each access rather than stored, and nullable, so callers must
     * handle a missing status.
     */
    val status: FinishedRentalStatus?
        get() = ParsingHelper.getEnumValueOrNull(FinishedRentalStatus::class.java, statusRaw)
    // Returns true if the customer (partly) pays with his/her credits for this rental, false otherwise
    fun customerUsedCredits() = price?.let {
        // Customer used credits if the actual price differs from the total price
        it.actualPrice != null && it.totalPrice != it.actualPrice
    } ?: false
    /**
     * Both prices must be present: totalPrice 10 with actualPrice null gives false, and a null
     * price also gives false. The first check smart-casts price, so the second access needs no
     * safe call.
     */
    fun hasPrice() = price?.totalPrice != null && price.actualPrice != null
}
