package com.zendavio.smasbaseuserapp.fragments

/**
 * Runnable for checking if we should enforce sync data calls.
 */
internal class SyncDataCustomerCheckRunnable(private val outer: SyncDataRunnable) : Runnable {
    override fun run() {
        val customer = outer.fragment.loadCustomer(); when {
        // An incomplete registration takes priority over a running rental; the customer is fetched
        // and sync is not rescheduled.
        customer?.registrationIncompleteReasons != null && !customer.registrationIncompleteReasons.isEmpty() -> {
            // need to fetch customer first before doing anything else...
            outer.fragment.fetchCurrentCustomer()
        }
        // The rental and customer are fetched again; the loaded customer reschedules the sync.
        customer != null && outer.fragment.currentRental != null -> {
            outer.fragment.loadAllData()
        }
        else -> outer.fragment.loadMapDataIfNecessary()
    }
    }
}
