// Stand-in for Anko's view and toast helpers (org.jetbrains.anko: find, toast): not served by any
// registry; written from this app's callers.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.IdRes

/** The view with [id] below this one; throws if there is none. */
inline fun <reified T : View> View.find(@IdRes id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view with id $id")

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
