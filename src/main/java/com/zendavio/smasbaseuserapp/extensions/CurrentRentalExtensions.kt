/*
 * Decides whether the find-me control shows: the rental must allow find-me and have a status of
 * RESERVED or PARKING, never RIDING or null.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.zendavio.smascorelib.entities.rental.CurrentRental
import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus

fun CurrentRental.isFindMeVisible(): Boolean {
    // Read into a local so the null check below can smart-cast it.
    val status = this.status
    return if (this.possibleActions.findMe) {
        status != null && status.shouldFindMeBeVisible()
    } else false
}

fun CurrentRentalStatus.shouldFindMeBeVisible(): Boolean {
    // The when has no else branch, so a new status value breaks compilation until it is handled
    // here.
    return when (this) {
        CurrentRentalStatus.RESERVED, CurrentRentalStatus.PARKING -> true
        CurrentRentalStatus.RIDING -> false
    }
}
