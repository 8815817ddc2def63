/*
 * Reads the running app's installed version name, or an empty string when the package declares
 * none.
 */
package com.zendavio.androidtools

import android.content.Context

object ApplicationTools {

    /**
     * The versionName of the installed package.
     */
    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
