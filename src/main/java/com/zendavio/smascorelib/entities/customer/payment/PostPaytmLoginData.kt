/*
 * Body that sends the mobile number for a Paytm login.
 */
package com.zendavio.smascorelib.entities.customer.payment

data class PostPaytmLoginData(val paytmMobileNumber: String)
