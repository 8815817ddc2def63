/*
 * Runs one UI-thread tick of the elapsed-time display for the map fragment.
 */
package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.rental.CurrentRentalStatus

/**
 * Runnable for updating the elapsed time.
 */
internal class ElapsedTimeUiRunnable(private val outer: ElapsedTimeRunnable) : Runnable {
    override fun run() {
        // Any other status, or no rental, stops the ticking because the updater is not restarted.
        if (outer.fragment.currentRental?.status == CurrentRentalStatus.RIDING || outer.fragment.currentRental?.status
                    == CurrentRentalStatus.PARKING) {
            outer.fragment.updateElapsedTimeViews()
            outer.fragment.startElapsedTimeUpdater()
        }
    }
}
