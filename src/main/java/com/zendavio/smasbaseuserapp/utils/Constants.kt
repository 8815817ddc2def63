/*
 * Holds compile-time constants, reachable through the companion object without creating an
 * instance.
 */
package com.zendavio.smasbaseuserapp.utils

class Constants {
    companion object {

        const val REMAINING_TIME_UPDATE_INTERVAL = 500L

        // country code for india
        const val COUNTRY_CODE_INDIA = 91
    }
}
