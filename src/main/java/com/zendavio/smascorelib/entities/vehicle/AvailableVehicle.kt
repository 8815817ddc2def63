/*
 * A vehicle free to rent, with its charge, coordinates, current position and allowed actions.
 */
package com.zendavio.smascorelib.entities.vehicle

data class AvailableVehicle(
    override val id: String,
    override val licensePlate: String,
    override val formattedName: String?,
    override val imageUrl: String?,
    val stateOfCharge: Int,
    val latitude: Double,
    val longitude: Double,
    val currentPosition: Position,
    val possibleActions: PossibleActions
) : BasicVehicle() {

    /**
     * Which of quick start, reserve and find-me the app may offer.
     */
    data class PossibleActions(val quickStart: Boolean, val reserve: Boolean, val findMe: Boolean)
}
