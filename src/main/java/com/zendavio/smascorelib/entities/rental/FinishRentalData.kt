/*
 * Body that finishes a rental with its final status.
 */
package com.zendavio.smascorelib.entities.rental

data class FinishRentalData(val status: FinishedRentalStatus)
