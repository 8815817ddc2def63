/*
 * Shows and hides a card at the top of the fragment by animating its vertical translation. The
 * card has two content modes: a message with an optional action button, or an end-of-rental time
 * and price summary. The show methods fill the content and then call makeSnackbarVisible to slide
 * the card in. Once the slide-in ends, the handler posts hideSnackbarRunnable after the given
 * delay, unless the duration is fixed. hideTopSnackbar slides the card out and sets it GONE. The
 * handler, the pending runnable and the snackbarHiding flag are shared by all of these, so
 * onViewCreated must run before any show or hide; onPause drops all pending handler work.
 */
package com.zendavio.smasbaseuserapp.fragments

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListenerAdapter
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.utils.views.LoadingButton
import com.zendavio.smascorelib.entities.rental.FinishedRental
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Slide-in and slide-out length in milliseconds.
 */
const val ANIMATION_DURATION = 300L

/**
 * Auto-hide delays in milliseconds, used as the postDelayed delay.
 */
const val SNACKBAR_DURATION_SHORT = 5000
const val SNACKBAR_DURATION_LONG = 10000
/**
 * Means no auto-hide; the card stays until hideTopSnackbar is called.
 */
const val SNACKBAR_DURATION_FIXED = -1

open class AbstractTopSnackbarFragment : AbstractSMASFragment() {

    /**
     * Assigned in onViewCreated; any access before that throws.
     */
    lateinit var handler: Handler
    /**
     * Kept as one instance so removeCallbacks can match and cancel exactly the pending auto-hide.
     */
    private val hideSnackbarRunnable = Runnable { hideTopSnackbar() }
    /**
     * True from the start of a slide-out until the next show, while the view is still VISIBLE.
     */
    private var snackbarHiding = false

    /**
     * Also true during a slide-out, since the view stays VISIBLE until that animation ends.
     */
    fun isSnackbarVisible(): Boolean = this.requireView().findViewById<CardView>(R.id.main_snackbar).visibility == View.VISIBLE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handler = Handler()
        // Makes the card start hidden whatever the layout declares.
        hideTopSnackbar()
        // A showTopSnackbar call with an action replaces this listener through onClick, so
        // afterwards a tap runs that action instead of hiding.
        requireView().findViewById<LoadingButton>(R.id.snackbar_action).setOnClickListener { hideTopSnackbar() }
    }

    override fun onPause() {
        super.onPause()
        stopAllRunners()
    }

    open fun stopAllRunners() {
        // A null token removes every pending callback and message on this handler, including any
        // posted by subclasses.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Unlike showTopSnackbar, this always calls makeSnackbarVisible, so it slides in again and
     * starts a new timer even when the card is already shown.
     */
    fun showFinishRentalData(time: String, rental: FinishedRental, duration: Int) {
        requireView().findViewById<LinearLayout>(R.id.snackbar_message_costs).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.snackbar_message_with_action).visibility = View.GONE

        // Without a price, only the cost container shows, with its time and price row hidden.
        if (!rental.hasPrice()) {
            requireView().findViewById<LinearLayout>(R.id.time_price_linear_layout).visibility = View.GONE
            makeSnackbarVisible(duration)
            return
        }

        requireView().findViewById<LinearLayout>(R.id.time_price_linear_layout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.end_rental_time_text_view).text = time
        requireView().findViewById<TextView>(R.id.end_rental_original_price_text_view).text = rental.price?.formattedTotalPrice
        // The strike-through flag is added to the existing paint flags, so the original total
        // reads as crossed out.
        requireView().findViewById<TextView>(R.id.end_rental_original_price_text_view).paintFlags = requireView().findViewById<TextView>(R.id.end_rental_original_price_text_view).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        // With credits used, the struck-out total appears next to the actual price; without them,
        // only the total is shown, in the actual-price field.
        if (rental.customerUsedCredits()) {
            requireView().findViewById<TextView>(R.id.end_rental_original_price_text_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.end_rental_actual_price_text_view).text = rental.price?.formattedActualPrice
        } else {
            requireView().findViewById<TextView>(R.id.end_rental_original_price_text_view).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.end_rental_actual_price_text_view).text = rental.price?.formattedTotalPrice
        }

        makeSnackbarVisible(duration)
    }

    fun showTopSnackbar(message: String, duration: Int, buttonTitle: String?, buttonAction: (() -> Unit)?) {
        requireView().findViewById<TextView>(R.id.snackbar_message).text = message
        requireView().findViewById<LinearLayout>(R.id.snackbar_message_costs).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.snackbar_message_with_action).visibility = View.VISIBLE
        // The button appears only when an action is given; buttonTitle may still be null.
        if (requireView().findViewById<LoadingButton>(R.id.snackbar_action) != null && buttonAction != null) {
            requireView().findViewById<LoadingButton>(R.id.snackbar_action).visibility = View.VISIBLE
            requireView().findViewById<LoadingButton>(R.id.snackbar_action).setTitle(buttonTitle)
            requireView().findViewById<LoadingButton>(R.id.snackbar_action).onClick {
                buttonAction()
            }
        } else {
            requireView().findViewById<LoadingButton>(R.id.snackbar_action).visibility = View.GONE
        }
        // If already shown, only the content changes. It neither animates again nor starts a new
        // timer, and any running timer keeps counting. One that is sliding out is shown again.
        if (!isSnackbarVisible() || snackbarHiding)
            makeSnackbarVisible(duration)
    }

    /**
     * Resolves the resource and shows a message with no action button.
     */
    fun showTopSnackbar(@StringRes messageRes: Int, duration: Int) {
        val message = getString(messageRes)
        showTopSnackbar(message, duration)
    }

    fun showTopSnackbar(message: String, duration: Int) {
        showTopSnackbar(message, duration, null, null)

    }

    /**
     * Example: a card 120 px tall starts at translationY -120 and slides to 0 over 300 ms. With
     * SNACKBAR_DURATION_SHORT it then hides about 5.3 s after the call.
     */
    private fun makeSnackbarVisible(duration: Int) {
        val view = requireView().findViewById<CardView>(R.id.main_snackbar)
        if (view != null) {
            view.apply {
                // A running slide-out is cancelled without its listener, which would set it GONE.
                ViewCompat.animate(this).setListener(null).cancel()
                snackbarHiding = false
                // Before the first layout the height is 0, so the card appears in place without
                // sliding.
                translationY = -height.toFloat()
                visibility = View.VISIBLE
                ViewCompat.animate(this)
                        .translationY(0F)
                        .setDuration(ANIMATION_DURATION)
                        .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                            override fun onAnimationEnd(view: View?) {
                                super.onAnimationEnd(view)
                                if (duration != SNACKBAR_DURATION_FIXED) {
                                    startSnackbarTimer(duration)
                                }
                            }
                        })
                        .start()
            }
        }
    }

    /**
     * Lets the action's work show progress on the button while the card stays up.
     */
    fun setSnackBarActionLoading(loading: Boolean) {
        requireView().findViewById<LoadingButton>(R.id.snackbar_action).setLoading(loading)
    }

    private fun startSnackbarTimer(duration: Int) {
        handler.postDelayed(hideSnackbarRunnable, duration.toLong())
    }

    @SuppressLint("RestrictedApi")
    fun hideTopSnackbar() {
        val view = requireView().findViewById<CardView>(R.id.main_snackbar)
        if (view != null) {
            // Set before animating so that a show arriving during the slide-out animates the card
            // in again.
            snackbarHiding = true
            ViewCompat.animate(view)
                    .translationY(-view.height.toFloat())
                    .setDuration(ANIMATION_DURATION)
                    .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                        override fun onAnimationEnd(animatedView: View?) {
                            super.onAnimationEnd(animatedView)
                            try {
                                // Runs when the slide-out ends and hides the card; any exception
                                // here is swallowed.
                                view.visibility = View.GONE
                            } catch (e: Exception) {

                            }
                        }
                    })
                    .start()
        }
        // Last, so also the auto-hide that a cancelled slide-in has just started is dropped; it
        // would otherwise hide the next snackbar early.
        handler.removeCallbacks(hideSnackbarRunnable)
    }
}
