/*
 * Holds the raw scan format string, read by Gson from the JSON key "format", plus a button
 * visibility flag.
 */
package com.zendavio.smascorelib.entities.configuration

import com.google.gson.annotations.SerializedName
import com.zendavio.smascorelib.utils.ParsingHelper

data class ScanCode(
        @SerializedName("format")
        val formatRaw: String?,
        val showButton: Boolean,
) {
    /**
     * Converted from formatRaw by ParsingHelper on every access, not stored.
     */
    val format: ScanCodeFormat?
        get() = ParsingHelper.getEnumValueOrNull(ScanCodeFormat::class.java, formatRaw)
}
