/*
 * Base step for a registration stepper where Next and Complete clicks do not advance at once. Each
 * click is stored and handed to the subclass's onStepVerified, which must later call
 * nextOrComplete to move on. Back is passed to the hosting RegisterActivity only while the stepper
 * is not in progress, and the keyboard's Go action presses the activity's Next button. Helpers
 * enable or disable the editable widgets in the view tree and keep the checked chip of a ChipGroup
 * fixed, and selecting a step reports the subclass's analytics event.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.hbb20.CountryCodePicker
import com.zendavio.smasbaseuserapp.activities.RegisterActivity
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.fragments.AbstractSMASFragment
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

abstract class AbstractRegistrationFragment : AbstractSMASFragment(), BlockingStep {

  /**
   * Holds the callback from the latest Next or Complete click until nextOrComplete uses it; each
   * click overwrites it, and it is null before the first one.
   */
  private var onNextOrCompleteClickedCallback: StepperLayout.AbstractOnButtonClickedCallback? = null

  companion object {
    const val SELECTED_CITY_KEY = "selected_city"
  }

  abstract fun onStepVerified()

  override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback?) {
    // Comparing with true lets back through when the callback or its layout is null; only a
    // stepper that is in progress blocks it.
    if (callback?.stepperLayout?.isInProgress != true) {
      smasActivity()?.onBackClickedWith(callback)
    }
  }

  override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback?) {
    onNextOrCompleteClickedCallback = callback
    onStepVerified()
  }

  override fun onError(error: VerificationError) {
  }

  override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback?) {
    onNextOrCompleteClickedCallback = callback
    onStepVerified()
  }

  override fun smasActivity(): RegisterActivity? {
    return super.smasActivity() as RegisterActivity?
  }

  /**
   * Picks goToNextStep or complete by the type of the stored callback; if no click has stored one
   * yet, nothing happens.
   */
  fun nextOrComplete() {
    when (onNextOrCompleteClickedCallback) {
      is StepperLayout.OnNextClickedCallback -> (onNextOrCompleteClickedCallback as StepperLayout.OnNextClickedCallback).goToNextStep()
      is StepperLayout.OnCompleteClickedCallback -> (onNextOrCompleteClickedCallback as StepperLayout.OnCompleteClickedCallback).complete()
    }
  }

  private fun clickOnNext() {
    smasActivity()?.clickOnNext()
  }

  open fun setLoading(loading: Boolean) {
    smasActivity()?.setLoading(loading)
  }

  open fun enableViews(enable: Boolean) {
    if (view is ViewGroup) {
      recursiveLoopChildren(view as ViewGroup, enable)
    }
  }

  override fun onError(error: Throwable) {
    super.onError(error)
    // Turns loading off after the base error handling, so a failed request clears the indicator
    // that a step switched on.
    setLoading(false)
  }

  fun initializeKeyboardNextActionFor(editText: EditText) {
    editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {

      override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only IME_ACTION_GO is consumed; other actions return false, so the editor's default
        // handling still runs.
        return when (actionId) {
          EditorInfo.IME_ACTION_GO -> {
            clickOnNext()
            true
          }
          else -> false
        }
      }
    })
  }

  abstract fun getAnalyticsEvent(): AnalyticsEvent

  override fun onSelected() {
    trackAnalyticsEvent(getAnalyticsEvent())
  }

  /**
   * Nested groups are visited depth-first, and each group is checked itself after its children.
   */
  private fun recursiveLoopChildren(parent: ViewGroup, enable: Boolean) {
    for (i in 0 until parent.childCount) {
      val child = parent.getChildAt(i)
      if (child is ViewGroup) {
        recursiveLoopChildren(child, enable)
        enableViewIfEditable(child, enable)
      } else {
        enableViewIfEditable(child, enable)
      }
    }
  }

  private fun enableViewIfEditable(child: View?, enable: Boolean) {
    if (child != null && isEditableView(child)) {
      child.isEnabled = enable
      // The picker's own click handling follows the enabled state as well, not just the view flag.
      if (child is CountryCodePicker) {
        child.setCcpClickable(enable)
      }
    }
  }

  private fun isEditableView(view: View): Boolean {
    return when (view) {
      is EditText -> {
        true
      }
      is SwitchCompat -> {
        true
      }
      is CountryCodePicker -> {
        true
      }
      is Button -> {
        true
      }
      is ImageButton -> {
        true
      }
      else -> false
    }
  }

  /**
   * The checked chip becomes non-checkable, so tapping it again cannot uncheck it; every other
   * chip stays checkable and unchecked. All children must be Chips, because the cast throws
   * otherwise.
   */
  fun correctCheckableInChipGroup(chipGroup: ChipGroup) {
    for (i in 0 until chipGroup.childCount) {
      val chip = chipGroup.getChildAt(i) as Chip
      chip.isCheckable = chip.id != chipGroup.checkedChipId
      chip.isChecked = chip.id == chipGroup.checkedChipId
    }
  }
}
