package com.zendavio.smasbaseuserapp.fragments

import android.view.View
import android.view.ViewTreeObserver

/**
 * Layout passes may report zero size; setup runs once, on the first pass where both dimensions are
 * positive.
 */
class AfterMeasuredLayoutListener(val view: View, val fragment: MapFragment) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        // wait until view is measured
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // remove listener
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // init fab
            fragment.initFABPosition(view)
            // hide find me button
            fragment.hideFindMeButton(AfterMeasuredFindMeLambda(view))
        }

    }
}
