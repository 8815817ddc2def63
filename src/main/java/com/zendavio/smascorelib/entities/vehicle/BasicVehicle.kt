/*
 * Fields shared by available and rental vehicles.
 */
package com.zendavio.smascorelib.entities.vehicle

abstract class BasicVehicle {
    abstract val id: String
    abstract val licensePlate: String
    abstract val formattedName: String?
    abstract val imageUrl: String?
}
