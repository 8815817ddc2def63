package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration

// continues registration at the license check once the configuration is loaded
class LicenseCheckNotYetTriggeredRegistrationLambda(
		private val outer: LicenseCheckNotYetTriggeredLambda
) : (RegistrationConfiguration) -> Unit {

	/**
	 * The loaded configuration is not read; only its arrival triggers the license check step.
	 */
	override fun invoke(configuration: RegistrationConfiguration) {
		outer.fragment.continueRegisterActivity(RegisterStep.LICENSE_CHECK)
	}
}
