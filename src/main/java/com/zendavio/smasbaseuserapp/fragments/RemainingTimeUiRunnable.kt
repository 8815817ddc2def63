/*
 * On the UI thread, counts down the reservation's remaining time and re-arms itself until the
 * reservation ends.
 */
package com.zendavio.smasbaseuserapp.fragments

/**
 * Runnable for updating the remaining time.
 */
internal class RemainingTimeUiRunnable(private val outer: RemainingTimeRunnable) : Runnable {
    override fun run() {
        // A missing rental or deadline also falls to the reload.
        if (outer.fragment.currentRental?.reservedUntil?.isAfterNow == true) {
            outer.fragment.updateRemainingTimeView()
            outer.fragment.startRemainingTimeUpdater()
        } else {
            // last update
            outer.fragment.loadAllData()
        }
    }
}
