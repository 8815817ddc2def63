/*
 * Request body holding a registration code; the field stays null until it is set.
 */
package com.zendavio.smascorelib.entities

class PostRedeemRegistrationCodeData {
    var registrationCode: String? = null
}
