package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface

// no extra action on positive button
object ChangeRentalStatusParkingErrorEmptyLambda : (DialogInterface) -> Unit {

    /**
     * Stateless, so this single object can be reused for every dialog.
     */
    override fun invoke(dialog: DialogInterface) {

    }
}
