// Stand-in for Fabric (io.fabric.sdk.android): not served by any registry; written from this app's
// callers. Starting kits keeps nothing and sends nothing; it only notes each kit in the log.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Kit): Fabric {
        kits.forEach { kit -> Log.i("Fabric", "Started ${kit.javaClass.simpleName} (stand-in, reports nothing)") }
        return this
    }
}
