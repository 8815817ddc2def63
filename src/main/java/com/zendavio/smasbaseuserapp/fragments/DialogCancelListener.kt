package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface

/**
 * Do nothing on negative button presses (i.e., just close the dialog).
 */
internal object DialogCancelListener : (DialogInterface) -> Unit {
  /**
   * Empty body; this single shared object serves every dialog's negative button.
   */
  override fun invoke(dialog: DialogInterface) {

  }
}
