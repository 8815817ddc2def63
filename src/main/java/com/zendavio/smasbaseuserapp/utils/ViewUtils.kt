/*
 * Sorts hide/show animation states into visible or hidden.
 */
package com.zendavio.smasbaseuserapp.utils

class ViewUtils {

    enum class HideAnimationState{
        Visible, Hidden, Hiding, Showing;

        /**
         * Showing counts as visible and Hiding counts as hidden, so exactly one of the two checks
         * holds for each state.
         */
        fun isVisible(): Boolean {
            return this == Visible || this == Showing
        }

        fun isHidden(): Boolean {
            return this == Hidden || this == Hiding
        }
    }


}
