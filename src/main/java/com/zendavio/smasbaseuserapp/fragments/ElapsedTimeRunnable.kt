package com.zendavio.smasbaseuserapp.fragments

/**
 * Runnable for updating the elapsed time.
 */
internal class ElapsedTimeRunnable(val fragment: MapFragment) : Runnable {
    override fun run() {
        fragment.stopUpdateElapsedTimeRunner()
        // Skipped when the fragment has no activity, which ends the update loop.
        fragment.activity?.runOnUiThread(ElapsedTimeUiRunnable(this))
    }
}
