package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration
import com.zendavio.smascorelib.entities.configuration.RegistrationConfigurationStep

/**
 * Continues the registration at the PayTM login if PayTM is a configured step, otherwise at Stripe.
 */
internal class AccountingRegistrationHandler(private val action: AccountingDataMissingAction) :
    (RegistrationConfiguration) -> Unit {
  override fun invoke(registrationConfiguration: RegistrationConfiguration) {
    // If steps is null, registration is not continued at all.
    registrationConfiguration.steps?.let {
      // PayTM wins whenever it is present; any other list, including an empty one, leads to
      // Stripe.
      if (it.contains(RegistrationConfigurationStep.PAYTM))
        action.fragment.continueRegisterActivity(RegisterStep.PAYTM_LOGIN)
      else
        action.fragment.continueRegisterActivity(RegisterStep.STRIPE)
    }
  }
}
