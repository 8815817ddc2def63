/*
 * Asks the fragment to load the registration configuration, then lets
 * LicenseCheckRegistrationHandler resume registration at the license check.
 */
package com.zendavio.smasbaseuserapp.fragments

internal class LicenseCheckFailedAction(val fragment: MapFragment) : () -> Unit {
  override fun invoke() {
    fragment.loadRegistrationConfiguration(LicenseCheckRegistrationHandler(this))
  }
}
