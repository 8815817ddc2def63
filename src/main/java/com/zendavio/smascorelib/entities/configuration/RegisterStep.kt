/*
 * Enumerates the registration steps, from the welcome step through payment and validation.
 */
package com.zendavio.smascorelib.entities.configuration

enum class RegisterStep {
    WELCOME, LOGIN, PERSONAL_DATA, ADDRESS, REGISTRATION_CODE, STRIPE, LICENSE_CHECK, PAYTM_LOGIN,
    PAYTM_VALIDATE
}
