package com.zendavio.smasbaseuserapp.fragments

// runs when the customer's license check has not been triggered yet
class LicenseCheckNotYetTriggeredLambda(val fragment: MapFragment) : () -> Unit {

    /**
     * Registration continues only once the configuration load calls back.
     */
    override fun invoke() {
        fragment.loadRegistrationConfiguration(LicenseCheckNotYetTriggeredRegistrationLambda(this))
    }
}
