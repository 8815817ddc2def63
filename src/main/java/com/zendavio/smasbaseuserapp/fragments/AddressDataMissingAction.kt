/*
 * Asks the fragment to load the registration configuration, then lets AddressRegistrationHandler
 * resume registration at the address step.
 */
package com.zendavio.smasbaseuserapp.fragments

internal class AddressDataMissingAction(val fragment: MapFragment) : () -> Unit {
  override fun invoke() {
    fragment.loadRegistrationConfiguration(AddressRegistrationHandler(this))
  }
}
