/*
 * Stateless helpers for a network check, a colour brightness test and dp-to-pixel conversion.
 */
package com.zendavio.androidtools

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.util.TypedValue

object GeneralTools {

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        // Uses the deprecated activeNetworkInfo, hence the suppression; a missing service or no
        // active network gives false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * A colour counts as dark when its perceived brightness is below the middle.
     */
    fun isColorDark(color: Int): Boolean {
        // Weighted channel sum in the range 0 to 255: pure red gives 0.299 × 255 ≈ 76.2, which is
        // dark; white gives 255, which is not.
        val brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return brightness < 128
    }

    /**
     * Without a context the system's display metrics are used.
     */
    fun convertDpToPixel(dp: Float, context: Context?): Float {
        // Multiplies by the display density, so 16 dp at density 2 gives 32 px.
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }
}
