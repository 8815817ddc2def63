// Stand-in for Anko's sdk27 listener helpers (org.jetbrains.anko.sdk27.coroutines: onClick,
// onCheckedChange): not served by any registry; written from this app's callers. The handlers run
// directly in the listener, on the main thread.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import android.widget.CompoundButton

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }
}
