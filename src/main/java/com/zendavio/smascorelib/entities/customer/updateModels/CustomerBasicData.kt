/*
 * Basic profile fields for an update: names and mobile number are required, gender defaults to
 * null, and registrationCity may be null but must be passed.
 */
package com.zendavio.smascorelib.entities.customer.updateModels

import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.customer.Gender

data class CustomerBasicData(
  val gender: Gender?=null,
  val firstName: String,
  val lastName: String,
  val mobileNumber: String,
  val registrationCity: City?
)
