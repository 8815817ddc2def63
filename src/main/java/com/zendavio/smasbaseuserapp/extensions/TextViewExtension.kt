/*
 * Sets a TextView's text and hides the view when that text is null or only whitespace.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.view.View
import android.widget.TextView

fun TextView.setTextAndVisibility(text: CharSequence?) {
    // GONE also removes the view's space from the layout.
    visibility = if (text == null || text.trim().isEmpty()) 	{
        View.GONE
    } else	{
        View.VISIBLE
    }

    this.text = text
}
