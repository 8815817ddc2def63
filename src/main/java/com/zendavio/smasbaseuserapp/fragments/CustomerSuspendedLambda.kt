/*
 * Shows a fixed-duration top snackbar about a suspended customer's overdue invoice amount, whose
 * action retries payment for that customer.
 */
package com.zendavio.smasbaseuserapp.fragments

import com.zendavio.smasbaseuserapp.R
import com.zendavio.smascorelib.entities.customer.Customer

class CustomerSuspendedLambda(

        val fragment: MapFragment,
        val customer: Customer

) : () -> Unit {

    override fun invoke() {
        val message = fragment.getString(R.string.customer_suspended_overdue_invoice_amount_message)
        val actionText = fragment.getString(R.string.customer_suspended_overdue_invoice_amount_action)
        fragment.showTopSnackbar(message, SNACKBAR_DURATION_FIXED, actionText, CustomerSuspendedRetryLambda(this))
    }
}
