// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui.country_selection

import com.google.gson.annotations.SerializedName

/** The GeoIP lookup's answer: the ISO code of the country the device's address is in. */
class GeoIpResponse(@SerializedName("countryCode") val countryCode: String?)
