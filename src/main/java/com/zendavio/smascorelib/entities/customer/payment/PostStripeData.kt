/*
 * Body carrying a Stripe card token string.
 */
package com.zendavio.smascorelib.entities.customer.payment

data class PostStripeData(val token: String)
