/*
 * Rental fields shared as abstract properties; CurrentRental overrides all of them in its
 * constructor.
 */
package com.zendavio.smascorelib.entities.rental

import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.vehicle.Position
import com.zendavio.smascorelib.entities.vehicle.RentalVehicle
import org.joda.time.DateTime

abstract class BasicRental {
    abstract val id: String
    abstract val reservedUntil: DateTime
    abstract val previousTotalRidingDuration: Int
    abstract val previousTotalParkingDuration: Int
    abstract val createdAt: DateTime
    /**
     * Kept as text so that an unknown status still parses; CurrentRental maps it to an enum.
     */
    abstract val statusRaw: String
    abstract val vehicle: RentalVehicle
    abstract val firstRidingPosition: Position?
    abstract val city: City
}
