/*
 * Shows the tutorial steps passed in the "tutorial" extra in a StepperLayout and marks them as
 * seen when the screen is created. The activity is the stepper's listener, but only completion
 * acts: it finishes the screen with a slide-down transition, the same one back press uses. Whether
 * the theme is dark follows from the tutorial background colour.
 */
package com.zendavio.smasbaseuserapp.activities

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.zendavio.androidtools.GeneralTools
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.adapter.TutorialStepperAdapter
import com.zendavio.smasbaseuserapp.extensions.getCol
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

class TutorialActivity : AbstractSMASActivity(), StepperLayout.StepperListener {
    /**
     * Dark or light follows the brightness of the tutorial_back colour, so changing that colour
     * also changes the theme.
     */
    override fun isDarkTheme(): Boolean {
        return GeneralTools.isColorDark(ContextCompat.getColor(this, R.color.tutorial_back))
    }

    override fun useHomeAsUp(): Boolean = true

    companion object {
        /**
         * Key under which the caller passes an ArrayList of TutorialStep.
         */
        const val EXTRA_TUTORIAL = "tutorial"
    }
    override fun onCompleted(completeButton: View?) {
        finish()
        useSlideDownTransition()
    }

    /**
     * Return, step changes and verification errors need no handling on this screen.
     */
    override fun onReturn() {

    }

    override fun onStepSelected(newStepPosition: Int) {

    }

    override fun onError(verificationError: VerificationError?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        setSupportActionBar(findViewById(R.id.tutorialtoolbar))
        val tutorialSteps = intent.getParcelableArrayListExtra<TutorialStep>(EXTRA_TUTORIAL)
        // Marked as seen on creation, so leaving before the last step still counts as seen.
        setUserSeenTutorial(tutorialSteps)
        setBackButtonBackgroundColor()
        findViewById<StepperLayout>(R.id.tutorial_stepperLayout).adapter = TutorialStepperAdapter(supportFragmentManager, this, tutorialSteps)
        findViewById<StepperLayout>(R.id.tutorial_stepperLayout).setListener(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        useSlideDownTransition()
    }

    private fun setBackButtonBackgroundColor() {
        // Tints the stepper library's Back button with a transparent colour, so no filled
        // background shows behind it.
        findViewById<View>(com.stepstone.stepper.R.id.ms_stepPrevButton).backgroundTintList = ColorStateList.valueOf(getCol(android.R.color.transparent))
    }

}
