/*
 * Shows one tutorial step as a stepper page. newInstance packs the step's title, image URL,
 * description and position into the arguments Bundle, onCreate reads them back into fields, and
 * onSelected binds them to the inflated card layout and logs an analytics event for the step.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.setTextAndVisibility
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep
import com.stepstone.stepper.Step
import com.stepstone.stepper.VerificationError

class TutorialStepFragment : AbstractSMASFragment(), Step {


    /**
     * newInstance and onCreate share these Bundle keys; changing one side alone would leave the
     * fields null.
     */
    companion object {
        const val ARG_TITLE = "title"
        const val ARG_IMAGE = "image"
        const val ARG_DESCRIPTION = "description"
        const val ARG_POSITION = "position"

        fun newInstance(tutorialStep: TutorialStep, position: Int) =
                TutorialStepFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_TITLE, tutorialStep.title)
                        putString(ARG_IMAGE, tutorialStep.imageUrl)
                        putString(ARG_DESCRIPTION, tutorialStep.description)
                        putInt(ARG_POSITION, position)
                    }
                }
    }

    var title: String? = null
    var imageUrl: String? = null
    var description: String? = null
    /**
     * Stays -1 until onCreate reads the arguments; getInt gives 0 when the key is absent from a
     * present Bundle.
     */
    var position: Int = -1

    /**
     * Views are bound here rather than in onCreateView, so content appears only once the step is
     * selected; if the view does not exist yet, only the event is tracked.
     */
    override fun onSelected() {
        view?.let {
            val titleText = it.findViewById<TextView>(R.id.card_tutorial_title_textView)
            titleText.setTextAndVisibility(title)
            val descriptionText = it.findViewById<TextView>(R.id.card_tutorial_desc_textView)
            descriptionText.setTextAndVisibility(description)
            val imageView = it.findViewById<ImageView>(R.id.card_tutorial_imageView)
            // Glide shows the placeholder while loading and on failure; a null URL hides the image
            // entirely.
            if (imageUrl != null) {
                imageView.visibility = View.VISIBLE
                Glide.with(this)
                        .load(imageUrl)
                        .placeholder(R.drawable.tutorial_placeholder)
                        .error(R.drawable.tutorial_placeholder)
                        .into(imageView)
            } else {
                imageView.visibility = View.GONE
            }
        }
        trackEventFor(position)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.card_tutorial_item, container, false)
    }

    /**
     * Returning null lets the stepper move past this step unconditionally.
     */
    override fun verifyStep(): VerificationError? {
        return null
    }

    override fun onError(error: VerificationError) {
        // nop
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            title = it.getString(ARG_TITLE, null)
            description = it.getString(ARG_DESCRIPTION, null)
            imageUrl = it.getString(ARG_IMAGE, null)
            position = it.getInt(ARG_POSITION)
        }
    }

    /**
     * Adds 1 to the stored position before logging, so position 2 logs step 3.
     */
    private fun trackEventFor(position: Int) =
            trackAnalyticsEvent(AnalyticsEvent.tutorialStepWithIndex(position + 1))



}
