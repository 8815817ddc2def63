package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration

// continues registration at the registration code step once the configuration is loaded
class RegistrationCodeMissingRegistrationLambda(
        private val outer: RegistrationCodeMissingLambda
) : (RegistrationConfiguration) -> Unit {

    /**
     * Ignores the loaded configuration; its arrival alone resumes registration at the registration
     * code step.
     */
    override fun invoke(configuration: RegistrationConfiguration) {
        outer.fragment.continueRegisterActivity(RegisterStep.REGISTRATION_CODE)
    }
}
