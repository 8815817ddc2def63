/*
 * Holds just a CurrentRentalStatus, with no other rental field.
 */
package com.zendavio.smascorelib.entities.rental

data class PatchRentalData(val status: CurrentRentalStatus)
