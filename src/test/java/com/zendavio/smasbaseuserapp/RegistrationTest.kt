/*
 * Drives the registration stepper of RegisterActivity and the tutorial stepper of TutorialActivity
 * under Robolectric against an in-process BackendServer, then checks both what the screens show
 * and what the server recorded. Each test instance starts its own server. @Before points the app's
 * request parameters at that server and stores a configuration built from the server's seed.
 * @After resets the Stripe test flag and stops the server. The helpers pump the main looper while
 * polling, so work posted back to the UI thread runs before any assertion. Tests that depend on
 * the configured registration steps change server.seed before launching, because those steps
 * arrive when the first next is pressed.
 */
package com.zendavio.smasbaseuserapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.app.AlertDialog
import androidx.fragment.app.Fragment
import com.braintreepayments.cardform.view.CardForm
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.hbb20.CountryCodePicker
import com.stepstone.stepper.StepperLayout
import com.stripe.android.Stripe
import com.zendavio.androidtools.misc.SecurePreferences
import com.zendavio.backendstub.BackendServer
import com.zendavio.smasbaseuserapp.activities.RegisterActivity
import com.zendavio.smasbaseuserapp.activities.TutorialActivity
import com.zendavio.smasbaseuserapp.application.SMASApplication
import com.zendavio.smasbaseuserapp.extensions.loadObject
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterLicenseCheckFragment
import com.zendavio.smasbaseuserapp.fragments.registration.RegisterStripeFragment
import com.zendavio.smascorelib.entities.city.City
import com.zendavio.smascorelib.entities.configuration.Configuration
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import com.zendavio.smascorelib.entities.rental.tutorial.TutorialStep
import com.zendavio.smascorelib.utils.RequestParameter
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Registration (RegisterActivity's stepper) and the tutorial, against the in-process backend. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * JUnit 4 creates a new instance for each test, so every test gets a freshly started server
     * with an untouched seed.
     */
    private val server = BackendServer().start()
    /**
     * A getter rather than a stored value, so it always returns the application Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SMASApplication

    @Before
    fun pointAppAtBackend() {
        // This must happen before any activity is built, so that every request from the screens
        // goes to this server's base URL.
        app.requestParameter = RequestParameter(server.baseUrl)
        // Each seeded city is converted with the current time. The !! makes setup fail at once if
        // the seed has no scan code.
        val configuration = Configuration(server.seed.scanCode!!, server.seed.cities.map { it.toCity(DateTime.now()) })
        // Saved as JSON through the app's own gson under the key "configuration" before any
        // activity starts.
        SecurePreferences(app).edit().putString("configuration", app.gson.toJson(configuration)).apply()
    }

    @After
    fun stop() {
        // The flag is set on the class, not on an instance, so it would otherwise carry over from
        // the card-page test into later tests.
        Stripe.tokenCreationAllowedForTests = false
        server.stop()
    }

    // Helpers

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is ten seconds. When it passes, check throws IllegalStateException with a
        // message naming what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs everything queued on the main looper, such as UI updates posted when a response
            // arrives. Without this, the condition would keep seeing a screen that never changes.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last poll still passes.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Gives the background request threads time to make progress between polls.
            Thread.sleep(20)
        }
    }

    /**
     * A null step means the screen is opened from the start. setup() takes the activity through
     * create, start and resume before it is returned.
     */
    private fun launch(step: RegisterStep? = null): RegisterActivity =
        Robolectric.buildActivity(RegisterActivity::class.java,
            Intent(app, RegisterActivity::class.java).putExtra(RegisterActivity.EXTRA_STEP, step)).setup().get()

    private val RegisterActivity.stepper get() = findViewById<StepperLayout>(R.id.register_stepperLayout)
    /**
     * The stepper adapter returns a step object, which is cast to Fragment so its view can be
     * reached.
     */
    private val RegisterActivity.page get() = stepper.adapter.findStep(stepper.currentStepPosition) as Fragment
    /**
     * Lookups are limited to the page currently shown. Asking for a field on another page finds
     * nothing, so the call that follows fails.
     */
    private fun RegisterActivity.text(id: Int) = page.requireView().findViewById<TextView>(id)
    private fun RegisterActivity.type(id: Int, value: String) = page.requireView().findViewById<EditText>(id).setText(value)

    /** Next as the user presses it; waits until the stepper shows [position]. */
    private fun RegisterActivity.next(position: Int) {
        // Clicks the library's own next button, so input goes through the same checks a real press
        // would trigger.
        findViewById<View>(com.stepstone.stepper.R.id.ms_stepNextButton).performClick()
        // Position alone is not enough to wait on. The request must have ended, and the new page's
        // fragment must have created its view before the helpers can reach into it.
        waitFor("page $position") { stepper.currentStepPosition == position && !stepper.isInProgress && page.view != null }
    }

    /** Presses next until the step's check shows its message (the first press only focuses the field). */
    private fun RegisterActivity.refusedWith(message: String) {
        // Saved so the test can prove that the refused press left the stepper on the same page.
        val position = stepper.currentStepPosition
        // Calls proceed() directly instead of clicking. The looper is idled after each call so the
        // toast is posted before it is read.
        repeat(2) { stepper.proceed(); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        assertEquals(position, stepper.currentStepPosition)
    }

    /**
     * Clearing the toast record first stops a toast from an earlier step from ending the wait. The
     * wait ends once a message exists and the request is no longer in progress.
     */
    private fun RegisterActivity.proceedAndWaitForToast(): String {
        ShadowToast.reset()
        stepper.proceed()
        waitFor("a message") { ShadowToast.getTextOfLatestToast() != null && !stepper.isInProgress }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Moves from the welcome page to the account page and fills it in. It then waits for page 2,
     * which appears only after the server has accepted the new account.
     */
    private fun signUp(email: String, marketing: Boolean = false): RegisterActivity = launch().apply {
        next(1)
        type(R.id.register_editText_username, email)
        type(R.id.register_editText_password, "secret-1")
        // Sets the state directly rather than clicking, so the resulting value is known whatever
        // the switch showed before.
        page.requireView().findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.register_switch_marketing_messages).isChecked = marketing
        next(2)
    }

    /**
     * Fills every field the personal data page checks. Together, the German country picker and
     * this carrier number reach the server as +4915112345678, as asserted in
     * personalDataIsCheckedAndPatched.
     */
    private fun RegisterActivity.fillPersonalData() {
        type(R.id.register_editText_firstName, "Ada")
        type(R.id.register_editText_lastName, "Lovelace")
        page.requireView().findViewById<Chip>(R.id.register_chip_female).performClick()
        // Picking the country by its two-letter code sets the dialing prefix that is combined with
        // the carrier number.
        page.requireView().findViewById<CountryCodePicker>(R.id.register_phone_ccp).setCountryForNameCode("DE")
        type(R.id.register_carrierNumber_editText, "15112345678")
    }

    /**
     * Fills every address field, so the page's checks pass and next can move on.
     */
    private fun RegisterActivity.fillAddress() {
        type(R.id.register_editText_address_street, "Unter den Linden")
        type(R.id.register_editText_address_number, "5")
        type(R.id.register_editText_address_zip, "10117")
        type(R.id.register_editText_address_city, "Berlin")
        page.requireView().findViewById<CountryCodePicker>(R.id.register_country_ccp).setCountryForNameCode("DE")
    }

    // Jobs

    @Test
    fun welcomeShowsCitiesAndNextLoadsTheRegistrationSteps() {
        // With only STRIPE configured, the five fixed pages take positions 0 to 4 and STRIPE lands
        // at 5, which gives the count of 6 asserted below.
        server.seed.registrationSteps.apply { clear(); add("STRIPE") }
        val activity = launch()
        val chips = activity.page.requireView().findViewById<ChipGroup>(R.id.register_welcome_city_chipGroup)
        // Chips follow the order of the seeded cities, and the first chip is checked by default.
        assertEquals(listOf("Berlin", "Mumbai"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        assertTrue((chips.getChildAt(0) as Chip).isChecked)
        assertEquals("Welcome! Rent vehicles in Berlin in a few steps.", activity.text(R.id.register_welcome_top_text).text.toString())
        assertEquals("Signing up in Berlin costs €1.00, and you get €5.00 of credit.",
            activity.text(R.id.register_welcome_bottom_text).text.toString())

        (chips.getChildAt(1) as Chip).performClick()
        // Choosing the second city rewrites the bottom text with that city's currency and amounts.
        assertTrue(activity.text(R.id.register_welcome_bottom_text).text.contains("₹100.00"))
        activity.next(1)
        // next stores the chosen city's id, which reflects the chip clicked last.
        assertEquals("mumbai", activity.loadObject("selected_city", City::class.java)?.id)
        assertEquals(6, activity.stepper.adapter.getCount())
        // getPositionOf is only on the concrete adapter, hence the cast.
        assertEquals(5, (activity.stepper.adapter as com.zendavio.smasbaseuserapp.adapter.RegistrationStepperAdapter).getPositionOf(RegisterStep.STRIPE))
        // Shows that the first next also stored the registration configuration for later use.
        assertNotNull(activity.loadRegistrationConfiguration())
    }

    @Test
    fun accountIsCheckedCreatedAndLoggedIn() {
        // Both refusals below come from the account page's own checks: the e-mail is checked
        // before the password.
        val activity = launch().apply { next(1) }
        activity.refusedWith("Please enter a valid e-mail address.")
        activity.type(R.id.register_editText_username, "new@example.com")
        activity.refusedWith("Please enter a password.")

        // A separate activity, so the refusals above leave no state that affects this signup.
        val created = signUp("ada@example.com", marketing = true)
        assertEquals("ada@example.com", created.loadCustomer()?.email)
        // After a successful signup, the customer is stored locally and the app is logged in.
        assertTrue(created.hasLogin())
        assertTrue(server.customer("ada@example.com")!!.receiveMarketingMessages)
        assertEquals("berlin", server.customer("ada@example.com")!!.registrationCityId)
        // Once the account exists, the e-mail field on page 1 is disabled, so it can no longer be
        // changed.
        assertFalse(created.stepper.adapter.findStep(1).let { (it as Fragment).requireView().findViewById<View>(R.id.register_editText_username).isEnabled })

        // An account created while its token is refused: the next try fetches the token alone.
        created.logout()
        // Logging out and clearing the stored customer make the next launch behave like a fresh
        // install.
        created.clearCustomer()
        val retried = launch().apply { next(1) }
        retried.type(R.id.register_editText_username, "new@example.com")
        retried.type(R.id.register_editText_password, "secret-1")
        val secret = server.seed.clientSecret
        // Changing the seed's secret makes the token request fail after the account has been
        // created, so the first press leaves an account on the server but no login in the app.
        server.seed.clientSecret = "rotated"
        retried.proceedAndWaitForToast()
        // Restored before the second press, so that press's token request succeeds.
        server.seed.clientSecret = secret
        assertFalse(retried.hasLogin())
        retried.next(2)
        // The username stored during the refused attempt is still there after the retry.
        assertEquals("new@example.com", retried.loadUsername())
    }

    @Test
    fun takenEmailShowsTheServersMessage() {
        val activity = launch().apply { next(1) }
        activity.type(R.id.register_editText_username, "rider@example.com")
        activity.type(R.id.register_editText_password, "anything")
        assertEquals("A customer with the e-mail address rider@example.com already exists", activity.proceedAndWaitForToast())
        assertEquals(1, activity.stepper.currentStepPosition)
        assertNull(activity.loadCustomer())
    }

    @Test
    fun personalDataIsCheckedAndPatched() {
        val activity = signUp("grace@example.com")
        // The checks run in order: first name, last name, then mobile number. "123" is refused as
        // too short to be valid.
        activity.refusedWith("Please enter your first name.")
        activity.type(R.id.register_editText_firstName, "Ada")
        activity.refusedWith("Please enter your last name.")
        activity.type(R.id.register_editText_lastName, "Lovelace")
        activity.type(R.id.register_carrierNumber_editText, "123")
        activity.refusedWith("Please enter a valid mobile number.")

        activity.fillPersonalData()
        activity.next(3)
        val customer = server.customer("grace@example.com")!!
        // The female chip is sent as "FEMALE", and the mobile number is sent in international form
        // with the picker's prefix.
        assertEquals(listOf("Ada", "Lovelace", "FEMALE", "+4915112345678"),
            listOf(customer.firstName, customer.lastName, customer.gender, customer.mobileNumber))
        assertEquals("Ada", activity.loadCustomer()?.firstName)
        // The picker's country is also stored locally.
        assertEquals("DE", activity.loadCountryCode())
    }

    @Test
    fun addressIsPatched() {
        val activity = signUp("alan@example.com").apply { fillPersonalData(); next(3) }
        // The expected message is read from resources rather than written out.
        activity.refusedWith(activity.getString(R.string.registration_address_street_empty_message))
        activity.fillAddress()
        activity.next(4)
        val customer = server.customer("alan@example.com")!!
        assertEquals(listOf("Unter den Linden", "5", "10117", "Berlin", "DE"),
            listOf(customer.addressStreet, customer.addressHouseNumber, customer.addressZip, customer.addressCity, customer.addressCountry))
    }

    @Test
    fun registrationCodeIsRedeemedUnknownRefusedOrSkipped() {
        // With no configured steps, the registration code page is the last page, so completing it
        // finishes the activity.
        server.seed.registrationSteps.clear()
        val activity = signUp("edsger@example.com").apply { fillPersonalData(); next(3); fillAddress(); next(4) }
        val nextButton = activity.findViewById<TextView>(com.stepstone.stepper.R.id.ms_stepNextButton)
        // While the code field is empty, the next button is labelled "Skip". Typing anything
        // changes the label to "Next".
        assertEquals("Skip", nextButton.text.toString())
        activity.type(R.id.register_edit_text_registration_code, "NOPE")
        assertEquals("Next", nextButton.text.toString())
        // An unknown code is refused with the server's message, and the page stays where it is.
        assertEquals("The registration code NOPE is not valid", activity.proceedAndWaitForToast())

        activity.type(R.id.register_edit_text_registration_code, "WELCOME10")
        activity.stepper.proceed()
        // A valid code opens a dialog. By the time the dialog shows, the server has already stored
        // the code for the customer.
        waitFor("the code's dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("WELCOME10", server.customer("edsger@example.com")!!.registrationCode)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // Confirming the dialog finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // Skipped: an empty code completes without a call.
        val skipping = launch(RegisterStep.REGISTRATION_CODE)
        // Opened directly at the code step with the field empty, so proceeding finishes the
        // activity without a request.
        skipping.stepper.proceed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(skipping.isFinishing)
    }

    @Test
    fun newCustomerGoesThroughTheCardPageToTheLicenceCheck() {
        // Lets Stripe create card tokens in this test. @After resets it.
        Stripe.tokenCreationAllowedForTests = true
        // The default seed places STRIPE at 5 and the licence check at 6.
        val activity = signUp("barbara@example.com").apply { fillPersonalData(); next(3); fillAddress(); next(4); next(5) }
        assertTrue(activity.page is RegisterStripeFragment)
        val form = activity.page.requireView().findViewById<CardForm>(R.id.register_creditcard_cardForm)
        form.cardEditText.setText("4242424242424242")
        form.expirationDateEditText.setText("1230")
        form.cvvEditText.setText("123")
        // Page 6 appears only after the card token has been created and saved to the customer on
        // the server.
        activity.next(6)
        assertNotNull(server.customer("barbara@example.com")!!.card)
        assertTrue(activity.page is RegisterLicenseCheckFragment)
    }

    @Test
    fun backClosesOrGoesBackAsTheOpenedStepSays() {
        // Opened from the start: back on a later page goes one page back, on the first page it closes.
        val fromStart = launch().apply { next(1) }
        // On page 1, back returns to page 0 once the looper has run, and the activity stays open.
        fromStart.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, fromStart.stepper.currentStepPosition)
        assertFalse(fromStart.isFinishing)
        fromStart.onBackPressed()
        assertTrue(fromStart.isFinishing)

        // Opened by the map's snackbars at a step: that page shows, and back closes there.
        for (step in listOf(RegisterStep.PERSONAL_DATA, RegisterStep.ADDRESS, RegisterStep.REGISTRATION_CODE)) {
            val opened = launch(step)
            assertEquals(step.ordinal, opened.stepper.currentStepPosition)
            // Of the three steps opened this way, only ADDRESS enables the previous button.
            assertEquals(step == RegisterStep.ADDRESS, opened.findViewById<View>(com.stepstone.stepper.R.id.ms_stepPrevButton).isEnabled)
            opened.onBackPressed()
            // Whatever that button's state, back closes a screen that was opened at a step.
            assertTrue("back at $step", opened.isFinishing)
        }
    }

    @Test
    fun tutorialShowsItsStepsCompletesAndCountsAsSeen() {
        // Only the second step gets an image URL served by the backend, so only its image view
        // becomes visible.
        val steps = ArrayList(server.seed.cities.first().tutorial.mapIndexed { i, s ->
            if (i == 1) s.copy(imageUrl = server.baseUrl + "tutorial.png") else s })
        val activity = Robolectric.buildActivity(TutorialActivity::class.java,
            Intent(app, TutorialActivity::class.java).putParcelableArrayListExtra(TutorialActivity.EXTRA_TUTORIAL, steps)).setup().get()
        val stepper = activity.findViewById<StepperLayout>(R.id.tutorial_stepperLayout)
        fun shown(id: Int) = (stepper.adapter.findStep(stepper.currentStepPosition) as Fragment).requireView().findViewById<View>(id)
        // Opening the tutorial already marks this exact list as seen.
        assertTrue(activity.hasUserSeenTutorial(steps))
        assertEquals("Take the helmet", (shown(R.id.card_tutorial_title_textView) as TextView).text.toString())
        // The first step has no image URL, so its image view is hidden.
        assertEquals(View.GONE, shown(R.id.card_tutorial_imageView).visibility)

        stepper.proceed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Start the engine", (shown(R.id.card_tutorial_title_textView) as TextView).text.toString())
        assertEquals(View.VISIBLE, (shown(R.id.card_tutorial_imageView) as ImageView).visibility)
        stepper.proceed()
        shadowOf(Looper.getMainLooper()).idle()
        // After the second proceed, the stepper is on its last page and shows the complete button.
        assertEquals(View.VISIBLE, activity.findViewById<View>(com.stepstone.stepper.R.id.ms_stepCompleteButton).visibility)
        activity.findViewById<View>(com.stepstone.stepper.R.id.ms_stepCompleteButton).performClick()
        assertTrue(activity.isFinishing)
        // A shorter list counts as unseen, so the seen state belongs to the exact list of steps.
        assertFalse(activity.hasUserSeenTutorial(steps.take(1)))
    }

    // Rules the jobs rest on

    @Test
    fun configuredStepsAreAppendedAfterTheFixedOnes() {
        // PAYTM adds two pages (login and validate), and IXSAFEN adds the licence check.
        server.seed.registrationSteps.apply { clear(); addAll(listOf("STRIPE", "PAYTM", "IXSAFEN")) }
        val first = launch().apply { next(1) }
        val adapter = first.stepper.adapter as com.zendavio.smasbaseuserapp.adapter.RegistrationStepperAdapter
        // The five fixed pages plus four configured pages.
        assertEquals(9, adapter.getCount())
        assertEquals(listOf(5, 6, 7, 8), listOf(RegisterStep.STRIPE, RegisterStep.PAYTM_LOGIN, RegisterStep.PAYTM_VALIDATE,
            RegisterStep.LICENSE_CHECK).map { adapter.getPositionOf(it) })
        // The licence check page shows neither back nor next; the others show both.
        assertFalse(adapter.getViewModel(8).isEndButtonVisible || adapter.getViewModel(8).isBackButtonVisible)
        assertTrue(adapter.getViewModel(5).isEndButtonVisible && adapter.getViewModel(5).isBackButtonVisible)
        // A screen opened later at a step reads the stored configuration.
        assertEquals(9, launch(RegisterStep.ADDRESS).stepper.adapter.getCount())
    }

    @Test
    fun backIsIgnoredWhileARequestRuns() {
        val activity = launch().apply { next(1) }
        // While loading is on, the stepper's back press does nothing.
        activity.setLoading(true)
        activity.stepper.onBackClicked()
        assertEquals(1, activity.stepper.currentStepPosition)
        activity.setLoading(false)
        activity.stepper.onBackClicked()
        shadowOf(Looper.getMainLooper()).idle()
        // Once loading is off, back moves to page 0 after the looper has run.
        assertEquals(0, activity.stepper.currentStepPosition)
    }
}
