/*
 * Coordinates with an optional formatted address.
 */
package com.zendavio.smascorelib.entities.vehicle

data class Position(val latitude: Double, val longitude: Double, val formattedAddress: String?)
