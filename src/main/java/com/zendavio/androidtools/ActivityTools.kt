/*
 * Hides the soft keyboard of the view that has focus in the activity; a null activity or no
 * focused view makes it return without doing anything.
 */
package com.zendavio.androidtools

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object ActivityTools {

    fun hideKeyboard(activity: Activity?) {
        val view = activity?.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
