/*
 * Connection settings handed to ServiceGenerator.
 */
package com.zendavio.smascorelib.utils

/**
 * Where the API is (baseUrl, ending in "/") and the headers sent with every request.
 */
class RequestParameter(val baseUrl: String) {

    val headers: MutableMap<String, String> = LinkedHashMap()

    /**
     * A repeated name replaces the earlier value; returns this for chaining.
     */
    fun addHeader(name: String, value: String): RequestParameter {
        headers[name] = value
        return this
    }
}
