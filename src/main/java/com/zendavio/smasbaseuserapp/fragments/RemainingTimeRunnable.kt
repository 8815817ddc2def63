package com.zendavio.smasbaseuserapp.fragments

/**
 * Runnable for updating the remaining time.
 */
internal class RemainingTimeRunnable(val fragment: MapFragment) : Runnable {
    override fun run() {
        // Nothing runs when the fragment has no activity.
        fragment.activity?.runOnUiThread(RemainingTimeUiRunnable(this))
    }
}
