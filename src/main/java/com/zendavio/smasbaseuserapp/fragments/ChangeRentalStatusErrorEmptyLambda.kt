package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface

// no extra action on positive button
object ChangeRentalStatusErrorEmptyLambda : (DialogInterface) -> Unit {

    /**
     * Holds no state, so one shared instance serves every dialog.
     */
    override fun invoke(dialog: DialogInterface) {

    }
}
