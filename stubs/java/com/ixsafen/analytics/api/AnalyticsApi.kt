// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.analytics.api

import android.content.Context
import android.util.Log
import com.ixsafen.android.sdk.capture.BuildConfig

/** The SDK's event sink. The stand-in sends nothing off the device: it writes each event to the log. */
class AnalyticsApi(context: Context) {

    private val appPackage = context.packageName

    fun track(event: String, properties: Map<String, Any?>) {
        val sdk = mapOf("sdk_source" to BuildConfig.SDK_SOURCE, "sdk_version" to BuildConfig.SDK_VERSION, "app" to appPackage)
        Log.d("IxsafenAnalytics", "$event ${properties + sdk}")
    }
}
