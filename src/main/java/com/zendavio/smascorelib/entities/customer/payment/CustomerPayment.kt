/*
 * Carries the stored payment method as raw text alongside optional Stripe and Paytm details.
 */
package com.zendavio.smascorelib.entities.customer.payment

import com.google.gson.annotations.SerializedName
import com.zendavio.smascorelib.utils.ParsingHelper

data class CustomerPayment(
  @SerializedName("payment_method")
  val paymentMethodRaw: String? = null,
  val stripe: Stripe? = null,
  val paytm: Paytm? = null
) {
  /**
   * Parsed by ParsingHelper on every read rather than stored, so it always follows
   * paymentMethodRaw.
   */
  val paymentMethod: PaymentMethod? get() = ParsingHelper.getEnumValueOrNull(PaymentMethod::class.java, paymentMethodRaw)
}
