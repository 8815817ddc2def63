/*
 * A customer's Stripe payment data; the credit card may be null.
 */
package com.zendavio.smascorelib.entities.customer.payment

data class Stripe(val creditCard: CreditCard?)
