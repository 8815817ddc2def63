/*
 * Body of a customer email request; its only type is email confirmation.
 */
package com.zendavio.smascorelib.entities.customer

data class PostCustomerEmailData(val type: PostCustomerEmailType) {
    enum class PostCustomerEmailType { EMAIL_CONFIRMATION }
}
