/*
 * Snackbar action that retries payment for the outer lambda's customer.
 */
package com.zendavio.smasbaseuserapp.fragments

class CustomerSuspendedRetryLambda(

    private val outer: CustomerSuspendedLambda

) : () -> Unit {

    override fun invoke() {

        outer.fragment.retryPayment(outer.customer)
    }
}
