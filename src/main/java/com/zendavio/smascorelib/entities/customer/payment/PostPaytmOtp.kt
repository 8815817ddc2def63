/*
 * Body carrying the otp string of a Paytm login.
 */
package com.zendavio.smascorelib.entities.customer.payment

data class PostPaytmOtp(val otp: String)
