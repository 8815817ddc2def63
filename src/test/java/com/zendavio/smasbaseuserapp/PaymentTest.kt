/*
 * Tests the card and PayTM payment screens, both as standalone update activities and as steps of
 * the registration stepper, against a backend started for each test. PaymentTestBase starts and
 * stops that backend, and after each test it resets the Stripe token switch and the Joda clock. It
 * logs the rider in through a helper activity before building the screen under test. Views are
 * driven through the visible inner button of LoadingButton and through the card form's fields.
 * Results are read from toasts, the activity's result and the backend's customer record. Timers
 * are tested by shifting the Joda clock and then idling the main looper.
 */
package com.zendavio.smasbaseuserapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.braintreepayments.cardform.view.CardForm
import com.hbb20.CountryCodePicker
import com.stripe.android.Stripe
import com.zendavio.backendstub.BackendServer
import androidx.fragment.app.Fragment
import com.stepstone.stepper.StepperLayout
import com.zendavio.smasbaseuserapp.activities.AbstractSMASActivity
import com.zendavio.smasbaseuserapp.activities.ProfileActivity
import com.zendavio.smasbaseuserapp.activities.RegisterActivity
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterPaytmValidateFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterStripeFragment
import com.zendavio.smascorelib.apiCalls.fetchRegistrationConfiguration
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smasbaseuserapp.activities.UpdatePayTMActivity
import com.zendavio.smasbaseuserapp.activities.UpdateStripeActivity
import com.zendavio.smasbaseuserapp.extensions.generateStripeCard
import com.zendavio.smasbaseuserapp.utils.views.LoadingButton
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import kotlinx.android.synthetic.main.activity_profile.*
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * The seeded customer's email, also the key for customer, updateCustomer and paytmOtp on the
 * backend.
 */
const val RIDER = "rider@example.com"

/** Starts the backend stand-in, points the app at it and logs the rider in through the app's classes. */
open class PaymentTestBase {
    /**
     * Set in startBackend before every test, so each test, including those in subclasses, gets its
     * own backend.
     */
    lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = TestSupport.startBackend()
    }

    @After
    fun stopBackend() {
        // Stripe.tokenCreationAllowedForTests is set through the class, not an instance, so it is
        // reset here. That way one test's choice does not carry into the next, and a test that
        // never sets it runs with token creation off.
        Stripe.tokenCreationAllowedForTests = false
        DateTimeUtils.setCurrentMillisSystem()
        backend.stop()
    }

    /** Any of the app's activities stores the login; the customer is fetched and kept like after a login. */
    fun loginRider(activity: AbstractSMASActivity) {
        // saveLogin stores only the credentials. The customer fetch then runs with them, and the
        // result is saved as it would be after a real login.
        activity.saveLogin(RIDER, "rider-pass-1")
        var done = false
        activity.fetchCurrentCustomer({ activity.saveCustomer(it); done = true }, { throw it })
        waitFor { done }
    }

    /**
     * Passes the condition through by name, so subclasses can call waitFor without the TestSupport
     * prefix.
     */
    fun waitFor(condition: () -> Boolean) = TestSupport.waitFor(condition = condition)

    fun <T : Activity> launch(cls: Class<T>): T {
        // The login is stored through an UpdatePayTMActivity, which is then left unused. The
        // screen built next therefore starts already logged in.
        loginRider(Robolectric.buildActivity(UpdatePayTMActivity::class.java).setup().get())
        return Robolectric.buildActivity(cls).setup().get()
    }

    /** The one of LoadingButton's inner buttons its type shows. */
    fun inner(button: LoadingButton): TextView = listOf(R.id.loading_button_view_button, R.id.loading_button_view_button_second,
            R.id.loading_button_view_button_borderless).map { button.findViewById<TextView>(it) }.first { it.visibility == View.VISIBLE }

    /**
     * Clicks whichever inner button inner() picks.
     */
    fun click(button: LoadingButton) = inner(button).performClick()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Writes the text straight into the card form's fields. Expiry is MMYY, so 1130 is November
     * 2030.
     */
    fun fillCard(form: CardForm, number: String, expiry: String, cvv: String) {
        form.cardEditText.setText(number)
        form.expirationDateEditText.setText(expiry)
        form.cvvEditText.setText(cvv)
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdatePaymentTest : PaymentTestBase() {

    @Test
    fun newCardIsTokenizedPostedAndTheCustomerFetchedAgain() {
        // The base class turns token creation off after each test, so this test turns it on to get
        // a token.
        Stripe.tokenCreationAllowedForTests = true
        val activity = launch(UpdateStripeActivity::class.java)
        // The card is removed on the backend after launch, so a card seen later can only be the
        // one posted.
        backend.updateCustomer(RIDER) { it.card = null }
        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The holder field is prefilled from the stored customer.
        assertEquals("Robin Rider", activity.findViewById<EditText>(R.id.payment_editText_creditCard_holder).text.toString())
        fillCard(activity.findViewById(R.id.payment_creditcard_cardForm), "4012888888881881", "1130", "135")
        click(activity.findViewById(R.id.update_payment_stripe_update_button))
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // ProfileActivity loads the customer again, so the test waits until its refresh ends
        // before reading the card fields.
        waitFor { !profile.profile_refreshlayout.isRefreshing }
        // Only the last four digits are shown, and expiry 1130 reads as 11/2030.
        assertEquals("xxxx xxxx xxxx 1881", profile.profile_credit_card_number.text.toString())
        assertEquals("11/2030", profile.profile_expiry_date.text.toString())
    }

    @Test
    fun cardRefusedByStripeShowsItsMessageAndStays() {
        // Token creation stays off, so the card is refused. The activity shows the refusal text
        // and does not finish, and the backend keeps its existing card ending in 4242.
        val activity = launch(UpdateStripeActivity::class.java)
        fillCard(activity.findViewById(R.id.payment_creditcard_cardForm), "4242424242424242", "1230", "123")
        click(activity.findViewById(R.id.update_payment_stripe_update_button))
        waitFor { toast() != null }
        assertEquals("Card payments are not available: no token was created.", toast())
        assertFalse(activity.isFinishing)
        assertEquals("4242", backend.customer(RIDER)!!.card!!.lastFourDigits)
    }

    @Test
    fun cardFormChecksEachFieldFirstFocusThenMessage() {
        val activity = launch(UpdateStripeActivity::class.java)
        val form = activity.findViewById<CardForm>(R.id.payment_creditcard_cardForm)
        val update = activity.findViewById<LoadingButton>(R.id.update_payment_stripe_update_button)
        val holder = activity.findViewById<EditText>(R.id.payment_editText_creditCard_holder)
        holder.requestFocus()
        // The first click with the card number empty only moves focus to it and shows no toast.
        // The next click shows the message.
        click(update)
        assertTrue(form.cardEditText.isFocused)
        assertEquals(null, toast())
        click(update)
        assertEquals(activity.getString(R.string.registration_payment_card_number_empty_message), toast())
        form.cardEditText.setText("4242424242424242")
        // Two clicks per field: the first moves focus to the next empty field, and the second
        // shows its message.
        click(update); click(update)
        assertEquals(activity.getString(R.string.registration_payment_expiration_date_empty_message), toast())
        form.expirationDateEditText.setText("1230")
        click(update); click(update)
        assertEquals(activity.getString(R.string.registration_payment_cvv_empty_message), toast())
        form.cvvEditText.setText("123")
        // The holder is cleared last, so it is the only empty field left.
        holder.setText("")
        click(update); click(update)
        assertEquals(activity.getString(R.string.registration_payment_cardholder_empty_message), toast())
        holder.setText("Robin Rider")
        // Every field is now filled, but this number fails the Luhn check, so a single click gives
        // the invalid-card message.
        form.cardEditText.setText("4242424242424241")
        click(update)
        assertEquals(activity.getString(R.string.registration_payment_credit_card_invalid_message), toast())
    }

    @Test
    @Config(instrumentedPackages = ["io.card.payment"]) // card.io's classes carry no stack map frames; instrumenting adds them
    fun scannedCardNumberFillsTheForm() {
        val activity = launch(UpdateStripeActivity::class.java)
        // Scanning is started for a result. The intent must name CardIOActivity and resolve to an
        // activity declared for the app.
        activity.findViewById<View>(R.id.payment_creditcard_buttonScan).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, started.intent.component!!.className)
        assertNotNull(activity.packageManager.resolveActivity(started.intent, 0))
        // A scan result is handed back in the extra CardIOActivity uses, and only its number must
        // reach the form.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, CreditCard("5555555555554444", 0, 0, null, null, null)))
        assertEquals("5555555555554444", activity.findViewById<CardForm>(R.id.payment_creditcard_cardForm).cardNumber)
    }

    @Test
    fun paytmNumberIsTakenFromAnIndianCustomerNumberThenFromTheStoredPaytmNumber() {
        // A mobile number with the +91 prefix is taken over into the PayTM number picker.
        backend.updateCustomer(RIDER) { it.mobileNumber = "+919812345678" }
        val ccp = { a: Activity -> a.findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp) }
        assertEquals("+919812345678", ccp(launch(UpdatePayTMActivity::class.java)).fullNumberWithPlus)
        // Once a PayTM number is stored, it is used instead of the mobile number, and the picker
        // puts +91 in front of it.
        backend.updateCustomer(RIDER) { it.paytmNumber = "9811111111" }
        assertEquals("+919811111111", ccp(launch(UpdatePayTMActivity::class.java)).fullNumberWithPlus)
    }

    @Test
    fun cardFromTheFormCarriesNumberExpiryCvcAndHolder() {
        val form = launch(UpdateStripeActivity::class.java).findViewById<CardForm>(R.id.payment_creditcard_cardForm)
        fillCard(form, "4242424242424242", "0730", "123")
        // generateStripeCard turns expiry 0730 into month 7 and year 30, and copies the number,
        // CVC and holder name as given.
        val card = generateStripeCard("Robin Rider", form)
        assertEquals(listOf("4242424242424242", 7, 30, "123", "Robin Rider"), listOf(card.number, card.expMonth, card.expYear, card.cvc, card.name))
        // The card library's own checks must accept the card that was built.
        assertTrue(card.validateNumber() && card.validateExpiryDate() && card.validateCVC())
    }

    @Test
    fun paytmNumberThenOtpWrongOtpShowsServerMessageResendAfterTimer() {
        val activity = launch(UpdatePayTMActivity::class.java)
        val ccp = activity.findViewById<CountryCodePicker>(R.id.update_payment_paytm_mobile_number_ccp)
        // the rider's German number is not taken over: India stays the country
        assertEquals("91", ccp.selectedCountryCode)
        val update = activity.findViewById<LoadingButton>(R.id.update_payment_paytm_update_button)
        // The number is typed with a space, and the backend must hold it as digits only.
        activity.findViewById<EditText>(R.id.update_payment_paytm_mobile_number).setText("98765 43210")
        click(update)
        // The first click asks for an OTP. The test waits until the backend has issued one and the
        // verification layout is visible.
        waitFor { backend.paytmOtp(RIDER) != null && activity.findViewById<View>(R.id.update_payment_paytm_verification_layout).visibility == View.VISIBLE }
        assertEquals("9876543210", backend.customer(RIDER)!!.paytmPendingNumber)
        val resend = activity.findViewById<LoadingButton>(R.id.update_payment_resend_otp_action)
        val resendButton = inner(resend)
        assertFalse(resendButton.isEnabled)
        // The resend button starts disabled, with a countdown label that contains a 5.
        assertTrue(resendButton.text.toString(), resendButton.text.contains("5"))

        activity.findViewById<EditText>(R.id.update_payment_paytm_otp).setText("wrong")
        // With the verification layout shown, the same button submits the OTP, and a wrong one
        // shows the server's message.
        click(update)
        waitFor { toast() != null }
        assertEquals("The OTP is not correct", toast())

        // Moving the clock 61 s ahead and idling the main looper for a second ends the countdown.
        // That re-enables resend and restores its normal label.
        DateTimeUtils.setCurrentMillisOffset(61_000)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(resendButton.isEnabled)
        assertEquals(activity.getString(R.string.payment_paytm_validate_resend_code_action), resendButton.text.toString())

        // The issued OTP completes the flow with RESULT_OK and turns the pending number into the
        // stored PayTM number.
        activity.findViewById<EditText>(R.id.update_payment_paytm_otp).setText(backend.paytmOtp(RIDER))
        click(update)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("9876543210", backend.customer(RIDER)!!.paytmNumber)
    }
}

@RunWith(RobolectricTestRunner::class)
class RegistrationPaymentTest : PaymentTestBase() {

    /** The rider, with the payment steps configured, opens the registration at the card step. */
    private fun openAtCardStep(): RegisterActivity {
        // Registration is set up with only the STRIPE and PAYTM steps. The configuration is
        // fetched and saved through a helper activity, and RegisterActivity is then started at the
        // STRIPE step through EXTRA_STEP.
        backend.seed.registrationSteps.apply { clear(); addAll(listOf("STRIPE", "PAYTM")) }
        val helper = Robolectric.buildActivity(UpdatePayTMActivity::class.java).setup().get()
        loginRider(helper)
        var stored = false
        helper.fetchRegistrationConfiguration({ helper.saveRegistrationConfiguration(it); stored = true }, { throw it })
        waitFor { stored }
        return Robolectric.buildActivity(RegisterActivity::class.java, Intent(helper, RegisterActivity::class.java)
                .putExtra(RegisterActivity.EXTRA_STEP, RegisterStep.STRIPE)).setup().get()
    }

    private val RegisterActivity.stepper get() = findViewById<StepperLayout>(R.id.register_stepperLayout)
    /**
     * The fragment the stepper is showing. The cast assumes every step is a Fragment.
     */
    private val RegisterActivity.page get() = stepper.adapter.findStep(stepper.currentStepPosition) as Fragment
    /**
     * proceed() moves on asynchronously, so the test waits for the target position and for that
     * page's view to exist.
     */
    private fun RegisterActivity.proceedTo(position: Int) {
        stepper.proceed()
        waitFor { stepper.currentStepPosition == position && page.view != null }
    }

    @Test
    fun cardStepTokenizesTheCardThenPaytmLoginAndOtpComplete() {
        Stripe.tokenCreationAllowedForTests = true
        val activity = openAtCardStep()
        // The card is cleared after opening, so a non-null card later proves that a new one was
        // stored.
        backend.updateCustomer(RIDER) { it.card = null }
        assertTrue(activity.page is RegisterStripeFragment)
        val form = activity.page.requireView().findViewById<CardForm>(R.id.register_creditcard_cardForm)
        // Delivers a scan result the way the activity receives one, and the card step's form must
        // show the number.
        activity.onCreditCardScanCompleted("5555555555554444")
        assertEquals("5555555555554444", form.cardNumber)
        form.expirationDateEditText.setText("1230")
        form.cvvEditText.setText("123")
        activity.page.requireView().findViewById<EditText>(R.id.register_editText_creditCard_holder).setText("Robin Rider")
        // The card is stored on the backend once the stepper reaches position 6.
        activity.proceedTo(6)
        assertNotNull(backend.customer(RIDER)!!.card)

        val ccp = activity.page.requireView().findViewById<CountryCodePicker>(R.id.registration_payment_paytm_mobile_number_ccp)
        assertEquals("91", ccp.selectedCountryCode)
        activity.page.requireView().findViewById<EditText>(R.id.registration_payment_paytm_mobile_number).setText("9876543210")
        activity.proceedTo(7)
        // The number used for the OTP request is kept on the activity.
        assertEquals("9876543210", activity.mobileNumberToRequestToken)
        val validate = activity.page as RegisterPaytmValidateFragment
        val resend = validate.requireView().findViewById<LoadingButton>(R.id.resend_otp_action)
        assertFalse(inner(resend).isEnabled)

        val otp = validate.requireView().findViewById<EditText>(R.id.registration_paytm_otp)
        // Any value except the issued OTP: 000000, or 111111 if 000000 happens to be the issued
        // one.
        otp.setText("000000".takeUnless { it == backend.paytmOtp(RIDER) } ?: "111111")
        otp.requestFocus()
        activity.stepper.proceed()
        waitFor { toast() != null }
        assertEquals("The OTP is not correct", toast())

        // With the issued OTP, registration finishes with RESULT_OK and stores the number.
        otp.setText(backend.paytmOtp(RIDER))
        activity.stepper.proceed()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("9876543210", backend.customer(RIDER)!!.paytmNumber)
    }

    @Test
    fun cardStepRefusedByStripeStaysWithItsMessage() {
        // Token creation stays off, so proceeding from the card step shows the refusal toast and
        // the stepper stays on the card page.
        val activity = openAtCardStep()
        val form = activity.page.requireView().findViewById<CardForm>(R.id.register_creditcard_cardForm)
        fillCard(form, "4242424242424242", "1230", "123")
        activity.page.requireView().findViewById<EditText>(R.id.register_editText_creditCard_holder).setText("Robin Rider")
        activity.stepper.proceed()
        waitFor { toast() != null }
        assertEquals("Card payments are not available: no token was created.", toast())
        assertTrue(activity.page is RegisterStripeFragment)
    }
}
