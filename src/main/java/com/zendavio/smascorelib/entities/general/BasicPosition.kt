/*
 * A latitude and longitude pair without an address.
 */
package com.zendavio.smascorelib.entities.general

data class BasicPosition(val latitude: Double, val longitude: Double)
