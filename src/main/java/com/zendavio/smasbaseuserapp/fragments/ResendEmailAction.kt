/*
 * Resends the confirmation mail for the customer held by the EmailConfirmMissingAction that
 * created this action.
 */
package com.zendavio.smasbaseuserapp.fragments

internal class ResendEmailAction(private val action: EmailConfirmMissingAction) : () -> Unit {
  override fun invoke() {
    action.fragment.resendConfirmEmail(action.customer)
  }
}
