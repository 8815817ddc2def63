/*
 * Hides the card-number icon in a Braintree card form and clears the padding of two nested child
 * layouts.
 */
package com.zendavio.smasbaseuserapp.extensions

import android.view.View
import android.widget.LinearLayout
import com.braintreepayments.cardform.R
import com.braintreepayments.cardform.view.CardForm

fun CardForm.hideIcon() {
    val icon = this.findViewById<View>(R.id.bt_card_form_card_number_icon)
    icon.visibility = View.GONE
    ((this.getChildAt(0) as LinearLayout).getChildAt(1)).setPadding(0, 0, 0, 0)
    (getChildAt(1) as LinearLayout).setPadding(0, 0, 0, 0)
}
