/*
 * The payment providers a customer can use: Stripe or Paytm.
 */
package com.zendavio.smascorelib.entities.customer.payment

enum class PaymentMethod { STRIPE, PAYTM }
