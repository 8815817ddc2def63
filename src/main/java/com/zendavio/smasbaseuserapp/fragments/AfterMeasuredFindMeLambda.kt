package com.zendavio.smasbaseuserapp.fragments

import android.view.View
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R

// passed to hideFindMeButton; makes the find me button visible
class AfterMeasuredFindMeLambda(private val view: View) : () -> Unit {

    override fun invoke() {
        // The button is looked up under the view given to the constructor.
        view.findViewById<MaterialLoadingButton>(R.id.map_find_me_button).visibility = View.VISIBLE
    }
}
