/*
 * Paytm account data; the number used to request a token defaults to null.
 */
package com.zendavio.smascorelib.entities.customer.payment

data class Paytm(val mobileNumber: String?, val mobileNumberToRequestToken: String? = null)
