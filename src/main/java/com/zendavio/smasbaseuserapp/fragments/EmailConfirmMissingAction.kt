/*
 * Shows a top snackbar about the customer's missing email confirmation and offers an action that
 * resends the mail.
 */
package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smasbaseuserapp.R

internal class EmailConfirmMissingAction(val fragment: MapFragment, val customer: Customer)
  : () -> Unit {
  override fun invoke() {
    val text = fragment.getString(R.string.incomplete_reason_mail_confirmation_missing_message,
      customer.email)
    // ResendEmailAction gets this action so it can reach both the fragment and the customer.
    fragment.showTopSnackbar(text, SNACKBAR_DURATION_FIXED,
      fragment.getString(R.string.map_resend_mail_action),
      ResendEmailAction(this))
  }
}
