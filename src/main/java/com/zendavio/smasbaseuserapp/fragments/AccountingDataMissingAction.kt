/*
 * Asks the fragment to load the registration configuration, then lets
 * AccountingRegistrationHandler choose the payment step.
 */
package com.zendavio.smasbaseuserapp.fragments

internal class AccountingDataMissingAction(val fragment: MapFragment) : () -> Unit {
  override fun invoke() {
    fragment.loadRegistrationConfiguration(AccountingRegistrationHandler(this))
  }
}
