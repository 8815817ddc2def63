package com.zendavio.smasbaseuserapp.fragments

/**
 * Runnable for checking if we should enforce sync data calls.
 */
internal class SyncDataRunnable(val fragment: MapFragment) : Runnable {
    override fun run() {
        // Stops the pending sync runnable before the check runs, so the check decides whether to
        // reschedule.
        fragment.stopSyncDataRunnable()
        // Nothing is posted when the fragment has no activity, which also ends the sync loop.
        fragment.activity?.runOnUiThread(SyncDataCustomerCheckRunnable(this))
    }
}
