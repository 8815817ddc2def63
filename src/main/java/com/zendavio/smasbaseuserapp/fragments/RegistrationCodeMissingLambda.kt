package com.zendavio.smasbaseuserapp.fragments

// runs when the customer's registration code is missing
class RegistrationCodeMissingLambda(val fragment: MapFragment) : () -> Unit {

    override fun invoke() {
        // The registration code step waits for the configuration load to call back.
        fragment.loadRegistrationConfiguration(RegistrationCodeMissingRegistrationLambda(this))
    }
}
