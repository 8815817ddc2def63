/*
 * Resumes registration at the address step once the configuration loads, reaching the fragment
 * through the action that created this handler.
 */
package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration

internal class AddressRegistrationHandler(private val action: AddressDataMissingAction) :
    (RegistrationConfiguration) -> Unit {
  /**
   * The configuration argument is unused, so every call picks ADDRESS.
   */
  override fun invoke(configuration: RegistrationConfiguration) {
    action.fragment.continueRegisterActivity(RegisterStep.ADDRESS)
  }
}
