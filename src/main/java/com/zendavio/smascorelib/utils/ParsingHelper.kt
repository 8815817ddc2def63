/*
 * Enum lookups by exact, case-sensitive name: "RIDING" finds RIDING and "riding" gives null. A
 * null list gives an empty list.
 */
package com.zendavio.smascorelib.utils

/**
 * Reads the raw strings of the API into enum values; unknown or missing values are left out.
 */
class ParsingHelper {

    companion object {
        fun <T : Enum<T>> getEnumValueOrNull(enumClass: Class<T>, value: String?): T? =
            enumClass.enumConstants?.firstOrNull { it.name == value }

        fun <T : Enum<T>> getEnumList(enumClass: Class<T>, values: List<String>?): List<T> =
            values.orEmpty().mapNotNull { getEnumValueOrNull(enumClass, it) }
    }
}
