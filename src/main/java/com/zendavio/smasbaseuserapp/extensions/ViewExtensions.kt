/*
 * Adds view helpers: one runs code once the view has a real measured size, the other focuses a
 * view and asks for the soft keyboard.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/**
 * react on layout measurement
 */
fun View.afterMeasured(f: View.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout passes that report a zero width or height are ignored, and the listener stays
            // attached. On the first pass with a nonzero size it removes itself before calling f,
            // so f runs once.
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

/**
 * Focuses this view and opens the soft keyboard for it.
 */
fun View.requestFocusAndShowKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
