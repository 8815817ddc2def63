/*
 * Resumes registration at the license check step once the configuration loads, reaching the
 * fragment through the action that created this handler.
 */
package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.configuration.RegistrationConfiguration

internal class LicenseCheckRegistrationHandler(private val action: LicenseCheckFailedAction) :
    (RegistrationConfiguration) -> Unit {
  /**
   * The loaded configuration is ignored, so LICENSE_CHECK is always chosen.
   */
  override fun invoke(configuration: RegistrationConfiguration) {
    action.fragment.continueRegisterActivity(RegisterStep.LICENSE_CHECK)
  }
}
