/*
 * Links a PayTM mobile number in two steps: first the number is sent, then the code received by
 * SMS is entered. The update button and the keyboard Go action both call onUpdateClicked, which
 * picks the step from whichever layout is visible. A successful login request swaps to the
 * verification layout and starts a 60-second resend countdown. The countdown runs on a Handler
 * that re-posts a single runnable every half second until the end time has passed. A successful
 * code request returns RESULT_OK to the caller and closes the screen.
 */
package com.zendavio.smasbaseuserapp.activities

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.utils.Constants
import com.zendavio.smasbaseuserapp.utils.Tools
import com.zendavio.smasbaseuserapp.utils.views.LoadingButton
import com.zendavio.smascorelib.apiCalls.postPaytmLogin
import com.zendavio.smascorelib.apiCalls.postPaytmOtp
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmLoginData
import com.zendavio.smascorelib.entities.customer.payment.PostPaytmOtp

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import org.jetbrains.anko.appcompat.v7.setTitleResource
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.joda.time.DateTime
import org.joda.time.Seconds

/**
 * Milliseconds between countdown refreshes, so the remaining-seconds label is redrawn twice per
 * second.
 */
private const val TIMER_DELAY = 500L

class UpdatePayTMActivity : AbstractSMASActivity() {

    /**
     * Created in initHandler during onCreate; while it is null, the handler?. calls below do
     * nothing.
     */
    private var handler: Handler? = null
    /**
     * Set to 60 seconds ahead by startResendRemainingTimeUpdater; while it is null, a tick changes
     * nothing and schedules nothing.
     */
    private var resendEndTime: DateTime? = null
    // Updates the resend button with the remaining wait time until a new code may be requested
    private val updateResendTimeRunnable = object : Runnable {
        override fun run() {
            runOnUiThread(object : Runnable {
                override fun run() {
                    resendEndTime?.let {
                        // The resend button stays disabled until this moment has passed.
                        val resendDone = it.isBeforeNow
                        findViewById<LoadingButton>(R.id.update_payment_resend_otp_action).isEnabled = resendDone
                        if (resendDone) {
                            findViewById<LoadingButton>(R.id.update_payment_resend_otp_action).setTitle(getString(R.string.payment_paytm_validate_resend_code_action))
                            // Ends the self-rescheduling chain, so ticks stop once the resend
                            // label is restored.
                            stopUpdateResendRemainingTimeUpdater()
                        } else {
                            // secondsBetween counts whole seconds only, so 12.7 seconds left is
                            // shown as 12.
                            val diff = Seconds.secondsBetween(DateTime.now(), it)
                            findViewById<LoadingButton>(R.id.update_payment_resend_otp_action).setTitle(getString(R.string.payment_paytm_validate_resend_code_in_time_action, diff
                                    .seconds.toString()))
                            // Each tick schedules the next one, so the countdown keeps going only
                            // while time remains.
                            updateRemainingTimeUpdater()
                        }
                    }
                }
            })
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the slide-down animation applies to the closing screen.
        useSlideDownTransition()
    }

    override fun onDestroy() {
        // The resend countdown would otherwise keep running and hold the closed screen.
        stopUpdateResendRemainingTimeUpdater()
        super.onDestroy()
    }

    override fun isDarkTheme(): Boolean {
        return false
    }

    override fun showHelpMenu(): Boolean {
        return true
    }
    override fun useHomeAsUp(): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow goes through onBackPressed, so it gets the same transition as the
        // back key.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_paytm)
        setSupportActionBar(findViewById<Toolbar>(R.id.update_payment_toolbar))
        initUI()
        initHandler()
    }

    /**
     * Locks both input fields and shows progress on the update button while a request is pending;
     * the resend button is not changed here.
     */
    override fun setLoading(loading: Boolean) {
        super.setLoading(loading)
        findViewById<EditText>(R.id.update_payment_paytm_mobile_number).isEnabled = !loading
        findViewById<LoadingButton>(R.id.update_payment_paytm_update_button).setLoading(loading)
        findViewById<TextInputEditText>(R.id.update_payment_paytm_otp).isEnabled = !loading
    }

    private fun setClickAndActionListeners() {

        // Resend repeats the login request with the number currently in the picker, which restarts
        // the countdown on success.
        findViewById<LoadingButton>(R.id.update_payment_resend_otp_action).onClick {
            sendMobileNumber()
        }

        findViewById<LoadingButton>(R.id.update_payment_paytm_update_button).onClick {
            onUpdateClicked()
        }
        // Shared by both fields; Go on either one runs whichever step is visible, and any other
        // action returns false so default handling continues.
        val actionListener = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                onUpdateClicked()
                return@OnEditorActionListener true
            }
            false
        }
        findViewById<EditText>(R.id.update_payment_paytm_mobile_number).setOnEditorActionListener(
                actionListener)
        findViewById<TextInputEditText>(R.id.update_payment_paytm_otp).setOnEditorActionListener(
                actionListener)
    }


    private fun initUI() {
        // The country cannot be changed by the user; registering the edit text lets the picker
        // derive fullNumber and validity from what is typed.
        findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).setCcpClickable(false)
        findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).registerCarrierNumberEditText(
                findViewById<EditText>(R.id.update_payment_paytm_mobile_number))
        setPaytmMobileNumber()
        findViewById<LinearLayout>(R.id.update_payment_paytm_login_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.update_payment_paytm_verification_layout).visibility = View.GONE
        setClickAndActionListeners()
    }

    /**
     * Three passes, each overwriting the previous one: the customer's own number (only if it is
     * Indian), then the stored PayTM number, then the number pending a token request.
     */
    private fun setPaytmMobileNumber() {
        loadCustomer()?.let {
            it.mobileNumber?.let {
                val util = PhoneNumberUtil.createInstance(this)
                // With an empty default region, the stored number is expected to carry its own
                // country code.
                val phone = util.parse(it, "")
                // A non-Indian number is not copied; only the country is fixed to India and the
                // field stays empty.
                if (phone.countryCode == Constants.COUNTRY_CODE_INDIA) {
                    findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).fullNumber = it
                } else {
                    findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).setCountryForPhoneCode(Constants.COUNTRY_CODE_INDIA)
                }
            }
        }
        loadCustomer()?.let {
            it.payment?.let {
                it.paytm?.let {
                    it.mobileNumber?.let {
                        // Stored PayTM numbers hold no country code, so "+91" is prefixed; for
                        // example, 9876543210 becomes +919876543210.
                        findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).fullNumber = "+91" + it
                    }
                }
            }
        }
        loadCustomer()?.let {
            it.payment?.let {
                it.paytm?.let {
                    // Applied last, so it wins over both earlier values.
                    it.mobileNumberToRequestToken?.let {
                        findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).fullNumber = "+91" +
                                it
                    }
                }
            }
        }
    }

    private fun startResendRemainingTimeUpdater() {
        // 60000 ms gives a 60-second wait before a new code may be requested.
        resendEndTime = DateTime.now().plus(60000)
        // The immediate post disables the button and shows the remaining time at once, without
        // waiting for the first delay.
        handler?.post(updateResendTimeRunnable)

        updateRemainingTimeUpdater()
    }

    internal fun updateRemainingTimeUpdater() {
        handler?.postDelayed(updateResendTimeRunnable, TIMER_DELAY)
    }

    /**
     * Removes every pending post of the runnable, whichever call scheduled it.
     */
    internal fun stopUpdateResendRemainingTimeUpdater() {
        try {
            handler?.removeCallbacks(updateResendTimeRunnable)
        } catch (e: Exception) {

        }

    }

    private fun initHandler() {
        handler = Handler()
    }

    private fun onUpdateClicked() {
        // The visible layout is the only record of which step the user is on.
        if (findViewById<LinearLayout>(R.id.update_payment_paytm_login_layout).visibility == View.VISIBLE) {
            sendMobileNumber()
        } else {
            sendOtp()
        }
    }

    private fun sendOtp() {
        // isNullOrBlank also rejects input made only of spaces.
        if (findViewById<TextInputEditText>(R.id.update_payment_paytm_otp).text.isNullOrBlank()) {
            Toast.makeText(this, R.string.payment_paytm_otp_message, Toast.LENGTH_SHORT).show()
            return
        }

        val otp = findViewById<TextInputEditText>(R.id.update_payment_paytm_otp).text.toString()

        setLoading(true)
        // On success, loading is not reset because the screen finishes; on error, inputs are
        // unlocked before the error is reported.
        postPaytmOtp(
            PostPaytmOtp(otp),
            onNext = {
                setResult(Activity.RESULT_OK)
                finish()
                useSlideDownTransition()
            },
            onError = {
                setLoading(false)
                onAPIError(it)
            })
    }

    private fun sendMobileNumber() {
        // Validity comes from the picker checking the registered edit text against the fixed
        // country.
        if (!findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).isValidFullNumber) {
            Toast.makeText(this, R.string.payment_paytm_mobile_number_message, Toast.LENGTH_SHORT).show()
            return
        }
        val fullMobileNumber = findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp).fullNumberWithPlus

        setLoading(true)

        // The server receives the number without "+91" (for example, +919876543210 becomes
        // 9876543210), while the full number is kept for the header text.
        postPaytmLogin(PostPaytmLoginData(fullMobileNumber.replace("+91", "")), onNext = {
            setLoading(false)
            showVerificationLayout(fullMobileNumber)
            startResendRemainingTimeUpdater()
        },
                onError = {
                    onAPIError(it)
                    setLoading(false)
                })
    }


    /**
     * Switches to the code step: it hides the number entry, shows the formatted number in the
     * header, and retitles both the button and the toolbar.
     */
    private fun showVerificationLayout(fullMobileNumber: String) {
        findViewById<LinearLayout>(R.id.update_payment_paytm_login_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.update_payment_paytm_verification_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.update_payment_paytm_header_message).text = getString(
                R.string.registration_payment_paytm_validate_message,
            Tools.formatPhoneNumber(fullMobileNumber))
        findViewById<LoadingButton>(R.id.update_payment_paytm_update_button).setTitle(R.string.update_payment_paytm_send_otp_action)
        findViewById<Toolbar>(R.id.update_payment_toolbar).setTitleResource(R.string.update_payment_paytm_validate_title)
    }
}
