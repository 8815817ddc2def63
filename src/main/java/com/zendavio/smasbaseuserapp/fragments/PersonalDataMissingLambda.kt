package com.zendavio.smasbaseuserapp.fragments

// runs when the customer's personal data is missing
class PersonalDataMissingLambda(val fragment: MapFragment) : () -> Unit {

    override fun invoke() {
        // The personal data step opens only once the configuration load calls back.
        fragment.loadRegistrationConfiguration(PersonalDataMissingRegistrationLambda(this))
    }
}
