/*
 * Registration step types that Gson maps from the lowercase JSON names in the annotations.
 */
package com.zendavio.smascorelib.entities.configuration

import com.google.gson.annotations.SerializedName

enum class RegistrationConfigurationStep {
    @SerializedName("ixsafen")
    IXSAFEN,
    @SerializedName("stripe")
    STRIPE,
    @SerializedName("paytm")
    PAYTM
}
