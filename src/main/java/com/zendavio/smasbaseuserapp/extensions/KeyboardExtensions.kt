package com.zendavio.smasbaseuserapp.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun View.requestFocusAndShowKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
