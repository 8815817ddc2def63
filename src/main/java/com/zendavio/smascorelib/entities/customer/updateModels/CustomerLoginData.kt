/*
 * Sign-in and consent fields for an update; every field must be passed, though registrationCity
 * may be null.
 */
package com.zendavio.smascorelib.entities.customer.updateModels

import com.zendavio.smascorelib.entities.city.City

data class CustomerLoginData(
  val email: String,
  val password: String,
  val receiveMarketingMessages: Boolean,
  val registrationCity: City?
)
