/*
 * Customer lifecycle states that Gson maps from the lowercase JSON names in the annotations.
 */
package com.zendavio.smascorelib.entities.customer

import com.google.gson.annotations.SerializedName

enum class CustomerStatus {
    @SerializedName("in_registration")
    IN_REGISTRATION,
    @SerializedName("activated")
    ACTIVATED,
    @SerializedName("suspended")
    SUSPENDED
}
