/*
 * Neutral-button handler of the parking-error dialog; it reaches the fragment through the outer
 * builder lambda instead of holding the fragment itself.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface

class ChangeRentalStatusParkingErrorNeedHelpLambda(

    private val outer: ChangeRentalStatusParkingErrorLambda

) : (DialogInterface) -> Unit {

    /**
     * The dialog argument is unused; the fragment handles the help request.
     */
    override fun invoke(dialog: DialogInterface) {

        outer.fragment.onNeedHelpClicked()
    }
}
