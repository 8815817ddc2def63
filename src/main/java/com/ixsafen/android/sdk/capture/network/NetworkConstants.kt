/*
 * Holds the base URL used to build the geolocation Retrofit client.
 */
package com.ixsafen.android.sdk.capture.network

internal class NetworkConstants {
    companion object {
        const val GEO_IP_API_BASE_URL = "http://www.ip-api.com/"
    }
}
