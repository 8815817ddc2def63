/*
 * Feeds a fixed list of tutorial steps to the stepper. The page count is the list size, and each
 * page is a TutorialStepFragment built from one step and its position.
 */
package com.zendavio.smasbaseuserapp.adapter

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.zendavio.smasbaseuserapp.fragments.TutorialStepFragment
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

class TutorialStepperAdapter(fm: FragmentManager, context: Context, private val tutorialSteps: List<TutorialStep>) : AbstractFragmentStepAdapter(fm, context) {

    /**
     * A position outside the list throws from the list lookup.
     */
    override fun createStep(position: Int): Step = TutorialStepFragment.newInstance(tutorialSteps[position], position)

    override fun getCount() = tutorialSteps.size
}
