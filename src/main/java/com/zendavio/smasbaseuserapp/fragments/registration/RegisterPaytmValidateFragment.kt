/*
 * Runs the one-time-code step of registration for a Paytm account. When the step is selected it
 * shows the mobile number with a "+91" prefix, focuses the code field and starts a countdown that
 * keeps the resend button disabled until a minute has passed. The countdown runnable reposts
 * itself through the handler every half second until the end time passes. Confirming the step
 * posts the typed code, then fetches the current customer, saves it and moves the stepper on.
 * Errors from any request go to the inherited onError.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.extensions.requestFocusAndShowKeyboard
import com.zendavio.smasbaseuserapp.utils.Tools
import com.zendavio.smasbaseuserapp.utils.entities.SilentVerificationError
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.apiCalls.postPaytmLogin
import com.zendavio.smascorelib.apiCalls.postPaytmOtp
import com.zendavio.smascorelib.entities.customer.Customer
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmLoginData
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmOtp
import com.stepstone.stepper.VerificationError
import kotlinx.android.synthetic.main.fragment_register_paytm_validate.*
import org.joda.time.DateTime
import org.joda.time.Seconds

class RegisterPaytmValidateFragment : AbstractRegistrationFragment() {

    /**
     * Created only in initHandler during onSelected; before that the ?. calls that post or remove
     * the countdown do nothing.
     */
    private var handler: Handler? = null

    /**
     * Moment the resend button becomes usable again; each call to startResendRemainingTimeUpdater
     * moves it to now plus RESEND_TIME.
     */
    internal var resendEndTime: DateTime? = null

    /**
     * Runs on the UI thread because it touches views; if resendEndTime is null it changes nothing
     * and does not reschedule itself.
     */
    private val updateResendTimeRunnable = Runnable {
        smasActivity()?.runOnUiThread {
            resendEndTime?.let {
                // Once the end time has passed the button is enabled and the loop ends; otherwise
                // it stays disabled and shows a countdown.
                val isRemainingTime0 = it.isBeforeNow
                resend_otp_action.isEnabled = isRemainingTime0
                if (isRemainingTime0) {
                    resend_otp_action.setTitle(getString(R.string.payment_paytm_validate_resend_code_action))
                    stopUpdateResendRemainingTimeUpdater()
                } else {
                    // Seconds.secondsBetween truncates, so with 59.6 s left the title shows "59",
                    // and it shows "0" for the last fraction of a second.
                    val remainingSeconds = Seconds.secondsBetween(DateTime.now(), it)
                    resend_otp_action.setTitle(getString(R.string.payment_paytm_validate_resend_code_in_time_action,
                            remainingSeconds.seconds.toString()))
                    // Reschedules this runnable, which keeps the half-second loop going while time
                    // remains.
                    updateRemainingTimeUpdater()
                }
            }

        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // View Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register_paytm_validate, container, false)
    }

    /**
     * Runs each time the stepper shows this step; the handler must exist before the countdown
     * starts, so initHandler comes before startResendRemainingTimeUpdater.
     */
    override fun onSelected() {
        super.onSelected()
        setMobileNumberToRequestToken()
        initKeyboardFocusAndShow()
        initHandler()
        startResendRemainingTimeUpdater()
    }

    private fun initKeyboardFocusAndShow()
    {
        // Focuses the field and opens the keyboard only while no code is entered, so returning to
        // a filled step leaves the focus alone.
        if (registration_paytm_otp.text?.isEmpty() == true) {
            registration_paytm_otp.requestFocusAndShowKeyboard()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeKeyboardNextActionFor(registration_paytm_otp)
        setResendOtpButtonClickListener()
    }

    /**
     * A visible error appears only when the empty field already has focus; a first attempt from
     * elsewhere just moves focus there and returns SilentVerificationError. A null result lets the
     * step through.
     */
    override fun verifyStep(): VerificationError? {
        if (TextUtils.isEmpty(registration_paytm_otp.text)) {
            if (registration_paytm_otp.isFocused) {
                return VerificationError(getString(R.string.payment_paytm_otp_message))
            } else {
                registration_paytm_otp.requestFocus()
                return SilentVerificationError()
            }

        }
        return null
    }

    override fun getAnalyticsEvent(): AnalyticsEvent {
        return AnalyticsEvent.RegistrationStepCodeInput
    }

    ///////////////////////////////////////////////////////////////////////////
    // Resend Logic
    ///////////////////////////////////////////////////////////////////////////


    private fun setResendOtpButtonClickListener() {
        resend_otp_action.setOnClickListener { resendOtp() }
    }

    private fun resendOtp() {
        // Nothing happens when the activity has no stored mobile number.
        smasActivity()?.mobileNumberToRequestToken?.let { mobileNumberToRequestToken ->
            resend_otp_action.isLoading = true
            smasActivity()?.let {
                // A new login request makes the service send a fresh code; on success the
                // countdown restarts from a full minute.
                it.postPaytmLogin(PostPaytmLoginData(mobileNumberToRequestToken),
                        onNext = {
                            startResendRemainingTimeUpdater()
                            resend_otp_action.setDisableActiveButtonAndHideLoading()
                        },
                        onError = {
                            resend_otp_action.isLoading = false

                            onError(it)


                            resend_otp_action.setDisableActiveButtonAndHideLoading()
                        })
            }

        }
    }

    // ========================================================================
    // Helper methods
    // ========================================================================

    private fun initHandler() {
        handler = Handler()
    }

    private fun setMobileNumberToRequestToken() {
        // A missing number becomes an empty string, so the message then shows only the formatted
        // "+91" prefix.
        val mobileNumberToRequestToken = smasActivity()?.mobileNumberToRequestToken ?: ""
        registration_paytm_validate_text_view.text = getString(R.string.registration_payment_paytm_validate_message,
                Tools.formatPhoneNumber("+91" + mobileNumberToRequestToken))
    }

    ///////////////////////////////////////////////////////////////////////////
    // Resend Logic
    ///////////////////////////////////////////////////////////////////////////

    private fun startResendRemainingTimeUpdater() {
        // RESEND_TIME is in milliseconds, so the end time is 60 seconds from now.
        resendEndTime = DateTime.now().plus(RESEND_TIME)
        // The immediate post sets the countdown title right away instead of after the first 500 ms
        // interval.
        handler?.post(updateResendTimeRunnable)
        updateRemainingTimeUpdater()
    }

    internal fun updateRemainingTimeUpdater() {
        handler?.postDelayed(updateResendTimeRunnable, RESEND_TIME_UPDATE_INTERVAL)
    }

    /**
     * Removes every pending post of the runnable from the handler, which ends the countdown loop.
     */
    internal fun stopUpdateResendRemainingTimeUpdater() {
        try {
            handler?.removeCallbacks(updateResendTimeRunnable)
        } catch (e: Exception) {
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private fun onPaytmDataSent() {
        smasActivity()?.let {
            // Runs after the code is accepted; the returned customer is handed to
            // onCustomerFetched.
            it.fetchCurrentCustomer(
                    onNext = {
                        onCustomerFetched(it)
                    },
                    onError = {
                        onError(it)
                    })
        }

    }


    /**
     * Records the customer for analytics and saves it on the activity. It clears the loading state
     * set in onStepVerified before advancing the stepper.
     */
    private fun onCustomerFetched(customer: Customer) {
        updateAnalyticsCustomerData(customer)
        smasActivity()?.saveCustomer(customer)
        smasActivity()?.setLoading(false)
        nextOrComplete()
    }

    override fun onStepVerified() {

        val otp = registration_paytm_otp.text.toString()

        // Loading stays on until onCustomerFetched clears it.
        setLoading(true)

        // Sends the code as typed, without trimming; success goes on to fetch the customer.
        smasClientActivity().postPaytmOtp(PostPaytmOtp(otp),
                onNext = {
                    onPaytmDataSent()
                },
                onError = {
                    onError(it)
                })

    }

    companion object {

        /**
         * Length of the resend wait in milliseconds; RESEND_TIME_UPDATE_INTERVAL sets how often
         * the title refreshes.
         */
        const val RESEND_TIME = 60_000L // 1min
        private const val RESEND_TIME_UPDATE_INTERVAL = 500L // half second
    }


}
