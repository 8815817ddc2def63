/*
 * Holds only a vehicle id string, the single field here.
 */
package com.zendavio.smascorelib.entities.rental

data class PostRentalData(val vehicleId: String)
