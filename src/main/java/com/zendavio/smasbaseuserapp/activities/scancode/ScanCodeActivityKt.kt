@file:JvmName("ScanCodeActivityKt")

package com.zendavio.smasbaseuserapp.activities.scancode

/**
 * Matches the result from EnterCodeActivity in onActivityResult.
 */
const val REQUEST_CODE_SCAN_CODE = 5
/**
 * Query parameter read from scanned URLs.
 */
const val SCAN_CODE_QUERY_PARAMETER = "scanCode"
