/*
 * Saves any object as a Gson JSON string under a key in SecurePreferences, and reads it back as a
 * given class.
 */
package com.zendavio.smasbaseuserapp.extensions

import com.google.gson.Gson
import com.zendavio.androidtools.misc.SecurePreferences

fun SecurePreferences.saveObject(key: String, o: Any, gson: Gson) {
    // apply() writes the value asynchronously.
    this.edit().putString(key, gson.toJson(o)).apply()
}

fun <T> SecurePreferences.loadObject(key: String, gson: Gson, clazz: Class<T>): T? {
    // Any exception while reading or parsing returns null instead of propagating.
    return try {
        gson.fromJson(this.getString(key, null), clazz)
    } catch (e: Exception) {
        null
    }
}
