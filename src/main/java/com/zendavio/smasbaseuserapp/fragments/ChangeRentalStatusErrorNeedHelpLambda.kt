/*
 * Dialog callback that forwards a help click to the fragment held by the outer builder lambda.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface

class ChangeRentalStatusErrorNeedHelpLambda(

    private val outer: ChangeRentalStatusErrorLambda

) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {

        outer.fragment.onNeedHelpClicked()
    }
}
