/*
 * Holds the scan-code settings and an optional city list, with a default that has no scan format
 * and no cities.
 */
package com.zendavio.smascorelib.entities.configuration

import com.zendavio.smascorelib.entities.city.City

data class Configuration(
    val scanCode: ScanCode,
    val cities: List<City>?
) {
    companion object {
        fun createDefault() = Configuration(
            scanCode = ScanCode(
                formatRaw = null,
                showButton = false
            ),
            cities = listOf()
        )
    }

    fun hasCities(): Boolean {
        // False both for a null list and an empty one, so the default configuration reports no
        // cities.
        return !cities.isNullOrEmpty()
    }
}
