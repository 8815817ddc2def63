/*
 * A vehicle inside a rental, with the position where it was picked up.
 */
package com.zendavio.smascorelib.entities.vehicle

data class RentalVehicle(
    override val id: String,
    override val licensePlate: String,
    override val formattedName: String?,
    override val imageUrl: String?,
    val pickUpPosition: Position
) : BasicVehicle()
