/*
 * Scan formats that Gson maps from the snake-case JSON names.
 */
package com.zendavio.smascorelib.entities.configuration

import com.google.gson.annotations.SerializedName

enum class ScanCodeFormat {
    @SerializedName("not_specified")
    NOT_SPECIFIED,
    @SerializedName("digits_only")
    DIGITS_ONLY
}
