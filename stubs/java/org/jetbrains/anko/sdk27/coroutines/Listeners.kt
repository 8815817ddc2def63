// Stand-in for Anko's sdk27 listener helpers (org.jetbrains.anko.sdk27.coroutines: onClick,
// onCheckedChange): not served by any registry; written from this app's callers. onClick runs its
// handler directly in the listener; onCheckedChange launches its suspend handler on the main thread.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import android.widget.CompoundButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

fun CompoundButton.onCheckedChange(handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked ->
        GlobalScope.launch(Dispatchers.Main) { handler(buttonView, isChecked) }
    }
}
