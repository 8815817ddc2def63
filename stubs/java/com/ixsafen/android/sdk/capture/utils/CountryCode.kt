// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.utils

import java.io.Serializable
import java.util.Locale

/** An ISO 3166 two-letter country code. */
class CountryCode private constructor(val code: String) : Serializable {

    companion object {
        /** Null for a code that is not an upper-case ISO country code. */
        fun getByCode(code: String): CountryCode? = if (code in Locale.getISOCountries()) CountryCode(code) else null

        fun all() = Locale.getISOCountries().map(::CountryCode)
    }
}
