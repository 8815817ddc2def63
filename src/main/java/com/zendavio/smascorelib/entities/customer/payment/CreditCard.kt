/*
 * Mutable card details; every field is nullable and defaults to null.
 */
package com.zendavio.smascorelib.entities.customer.payment

data class CreditCard(
  var expiryMonth: Int? = null,
  var lastFourDigits: String? = null,
  var brand: String? = null,
  var expiryYear: Int? = null
)
