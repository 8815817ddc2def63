package com.zendavio.smasbaseuserapp.fragments

import android.content.DialogInterface

class ChangeRentalStatusError2NeedHelpLambda(

    private val outer: ChangeRentalStatusError2Lambda

) : (DialogInterface) -> Unit {

    /**
     * The dialog argument is unused; the fragment handles the help request.
     */
    override fun invoke(p1: DialogInterface) {

        outer.fragment.onNeedHelpClicked()
    }
}
