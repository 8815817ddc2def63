package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration

// continues registration at the personal data step once the configuration is loaded
class PersonalDataMissingRegistrationLambda(
        private val outer: PersonalDataMissingLambda
) : (RegistrationConfiguration) -> Unit {

    /**
     * The configuration argument goes unused; reaching this callback alone resumes at personal
     * data.
     */
    override fun invoke(configuration: RegistrationConfiguration) {
        outer.fragment.continueRegisterActivity(RegisterStep.PERSONAL_DATA)
    }
}
