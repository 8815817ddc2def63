/*
 * Holds an optional applicant ID, which is null by default.
 */
package com.zendavio.smascorelib.entities.customer

data class CustomerIxsafen(
        val applicantId: String? = null
)
