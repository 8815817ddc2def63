// Stand-in for Crashlytics (com.crashlytics.android), a crash-report service: not served by any
// registry; written from this app's callers. It keeps nothing and sends nothing; what it is given
// goes to the local log only.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {
    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.w(TAG, "Exception (not reported)", throwable)
        }

        @JvmStatic
        fun setString(key: String, value: String) {
            Log.d(TAG, "$key = $value (not reported)")
        }
    }
}
