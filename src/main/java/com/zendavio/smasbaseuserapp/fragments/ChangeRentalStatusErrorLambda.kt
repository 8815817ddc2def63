/*
 * Adds two buttons to an Anko alert for a failed rental status change: a help button and a
 * positive button with no extra action.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface
import com.zendavio.smasbaseuserapp.R
import org.jetbrains.anko.AlertBuilder

class ChangeRentalStatusErrorLambda(val fragment: MapFragment)

    : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {

        val helpText = fragment.getString(R.string.change_rental_status_failed_help_action)
        // Passes this lambda so the help handler can reach the fragment.
        builder.neutralPressed(helpText, ChangeRentalStatusErrorNeedHelpLambda(this))
        builder.positiveButton(android.R.string.yes, ChangeRentalStatusErrorEmptyLambda)

    }
}
