/*
 * Groups the address fields for an update; only the additional line may be omitted, and it
 * defaults to null.
 */
package com.zendavio.smascorelib.entities.customer.updateModels

data class CustomerAddressData(
  val addressStreet: String,
  val addressHouseNumber: String,
  val addressZip: String,
  val addressCity: String,
  val addressCountryCode: String,
  val addressAdditionalLine: String? = null,
)
