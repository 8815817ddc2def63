// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.utils

import android.os.Build

object TestExtensions {

    private val runningTest by lazy {
        Build.FINGERPRINT == "robolectric" || runCatching { Class.forName("org.robolectric.Robolectric") }.isSuccess
    }

    /** True under Robolectric, where the app runs as its host. */
    fun isRunningTest(): Boolean = runningTest
}
