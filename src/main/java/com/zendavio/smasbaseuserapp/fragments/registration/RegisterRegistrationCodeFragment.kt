/*
 * Registration step where the user may enter a registration code: an empty or blank field skips
 * the step, while any other text is redeemed on the server before moving on. A text watcher keeps
 * the stepper's next-button label in line with whether the field has text. On verification, a
 * valid code locks the field, sets a flag and shows an alert that advances the flow. An invalid
 * code marks the field with an error and keeps the user on this step.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.EventProperty
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smascorelib.apiCalls.postRedeemRegistrationCode
import com.zendavio.smascorelib.entities.PostRedeemRegistrationCodeData
import com.stepstone.stepper.VerificationError
import kotlinx.android.synthetic.main.fragment_register_registration_code.*
import org.jetbrains.anko.alert

class RegisterRegistrationCodeFragment : AbstractRegistrationFragment() {
    /**
     * Becomes true only after the server accepts a code; from then on onStepVerified advances
     * without redeeming again.
     */
    private var hasUsedValidRegistrationCode: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_registration_code, container, false)
    }

    /**
     * Any character counts as input here, so a field holding only spaces shows the next label,
     * although onStepVerified still treats it as a skip.
     */
    private fun setNextLabel(registrationCode: Editable) {
        if (registrationCode.isNotEmpty()) {
            smasActivity()?.setNextLabel(R.string.registration_next_action)
        } else {
            smasActivity()?.setNextLabel(R.string.registration_registration_code_skip_action)
        }
    }

    /**
     * The label is set on the shared activity, so it is refreshed each time this step becomes
     * selected.
     */
    override fun onSelected() {
        super.onSelected()

        setNextLabel(register_edit_text_registration_code.editableText)

        // A null text compares as not true, so the keyboard is only requested for a field that is
        // present and empty.
        if (register_edit_text_registration_code.text?.isEmpty() == true) {
            register_edit_text_registration_code.requestFocusAndShowKeyboard()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        register_edit_text_registration_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Runs after every edit, keeping the label in step with the current text.
                p0?.let { setNextLabel(p0) }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit
        })

        initializeKeyboardNextActionFor(register_edit_text_registration_code)

    }

    override fun getAnalyticsEvent() = AnalyticsEvent.RegistrationStepCodeInput

    override fun onStepVerified() {
        val registrationCode = register_edit_text_registration_code.text
        // Null, blank (for example "   ") or an already redeemed code all skip the server call and
        // advance directly.
        if (registrationCode == null || registrationCode.isBlank() || hasUsedValidRegistrationCode) {
            // No registration code has been (successfully) entered
            nextOrComplete()
        } else {
            // Validate registration code
            setLoading(true)
            val redeemData = PostRedeemRegistrationCodeData().apply {
                this.registrationCode = registrationCode.toString()
            }
            smasClientActivity().postRedeemRegistrationCode(
                    redeemData,
                    { redeemRegistrationCode ->
                        setLoading(false)
                        if (redeemRegistrationCode.isValid) {
                            trackAnalyticsEvent(
                                    AnalyticsEvent.RegistrationStepCodeEnteredSuccessfully,
                                    mapOf(EventProperty.RegistrationCode.key to redeemRegistrationCode.code)
                            )
                            // Disabling the field together with the flag means a second press of
                            // next goes straight to nextOrComplete.
                            register_edit_text_registration_code.isEnabled = false
                            hasUsedValidRegistrationCode = true
                            // Show message to the user and then go to the next step
                            val message = redeemRegistrationCode.publicText
                                    ?.let { if (it.isNullOrEmpty()) getString(R.string.registration_registration_code_valid_default_message) else it }
                                    ?: getString(R.string.registration_registration_code_valid_default_message)
                            val title = getString(R.string.registration_registration_code_valid_title)

                            requireActivity().alert(message, title) {
                                // Both dismissing the dialog and pressing the button advance, so
                                // the user cannot stay on the step after success.
                                onCancelled { nextOrComplete() }
                                positiveButton(android.R.string.yes) {
                                    nextOrComplete()
                                }
                            }.show()
                        } else {
                            // Present error message
                            register_edit_text_registration_code.error = getString(R.string.registration_registration_code_invalid_message)
                        }
                    },
                    { error ->
                        onError(error)
                    }
            )
        }

    }

    /**
     * Always returns null, so the stepper never blocks here; the actual check happens in
     * onStepVerified.
     */
    override fun verifyStep(): VerificationError? {
        return null
    }
}
