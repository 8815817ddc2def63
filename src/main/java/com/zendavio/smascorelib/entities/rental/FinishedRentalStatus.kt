/*
 * Maps the JSON status strings "successful" and "canceled" to enum constants.
 */
package com.zendavio.smascorelib.entities.rental

import com.google.gson.annotations.SerializedName

enum class FinishedRentalStatus {
    @SerializedName("successful")
    SUCCESSFUL,
    @SerializedName("canceled")
    CANCELED
}
