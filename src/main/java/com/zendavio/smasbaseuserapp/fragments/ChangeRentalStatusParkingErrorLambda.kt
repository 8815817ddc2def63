/*
 * Serves as the builder block of an Anko alert; it holds the fragment so the help handler can
 * still reach it after the dialog is shown.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface
import com.zendavio.smasbaseuserapp.R
import org.jetbrains.anko.AlertBuilder

class ChangeRentalStatusParkingErrorLambda(val fragment: MapFragment)

    : (AlertBuilder<DialogInterface>) -> Unit {

    /**
     * Same buttons as ChangeRentalStatusErrorLambda: neutral opens help, positive adds no extra action.
     */
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        // Fragment.getString needs the fragment to be attached, so this must run while it is.
        val helpText = fragment.getString(R.string.change_rental_status_failed_help_action)
        builder.neutralPressed(helpText, ChangeRentalStatusParkingErrorNeedHelpLambda(this))
        builder.positiveButton(android.R.string.yes, ChangeRentalStatusParkingErrorEmptyLambda)
    }
}
