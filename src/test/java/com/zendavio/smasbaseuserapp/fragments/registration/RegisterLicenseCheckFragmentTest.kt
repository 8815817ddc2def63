/*
 * Runs the licence-check step of the registration under Robolectric. Each test seeds the rider on
 * a fresh backend and logs in through the app's own fetch calls. It then opens RegisterActivity at
 * LICENSE_CHECK, picks a country and clicks the step's button. The capture activity that the step
 * starts for a result is built from that same intent, and its result is handed back to the
 * fragment through onActivityResult. openLicenceCheck must run before startCheck or startCapture,
 * because both use the activity and fragment it assigns. The assertions read the capture config,
 * the customer's licenceCheck value on the server, toasts, dialogs and the activity's own result.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.hbb20.CountryCodePicker
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.ui.CaptureActivity
import com.ixsafen.android.sdk.capture.ui.options.CaptureScreenStep
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.stepstone.stepper.StepperLayout
import com.zendavio.backendstub.BackendServer
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.TestSupport
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.activities.RegisterActivity
import com.zendavio.smascorelib.apiCalls.fetchCurrentCustomer
import com.zendavio.smascorelib.apiCalls.fetchRegistrationConfiguration
import com.zendavio.smascorelib.entities.configuration.RegisterStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The licence-check step of the registration against the in-process backend and the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegisterLicenseCheckFragmentTest {

    /**
     * Identifies the seeded customer: the login, updateCustomer and server.customer all look the
     * rider up by this value.
     */
    private val email = "rider@example.com"
    private val app = TestSupport.app
    /**
     * A new server is started for every test and stopped in tearDown, so changes to the seed never
     * carry over to the next test.
     */
    private lateinit var server: BackendServer
    /**
     * Assigned only by openLicenceCheck; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: RegisterActivity
    private lateinit var fragment: RegisterLicenseCheckFragment

    @Before
    fun setUp() {
        server = TestSupport.startBackend()
        // Every test starts with the check not yet triggered, so the end state tells apart a
        // posted check (PENDING) from a step that left it alone.
        server.updateCustomer(email) { it.licenceCheck = "NOT_YET_TRIGGERED" }
    }

    @After
    fun tearDown() = server.stop()

    /** Logs the seeded rider in with the app's calls and opens the registration at the licence check. */
    private fun openLicenceCheck() {
        // This first activity only serves as the context for the login calls; the step's activity
        // is built later, once token, configuration and customer are saved.
        val first = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        var loaded = false
        // The calls nest as token, then configuration, then customer, and each result is saved
        // before the next call starts; any failure is rethrown from its callback.
        first.fetchAccessToken(first, { token ->
            first.saveAccessToken(token)
            first.fetchRegistrationConfiguration({ configuration ->
                first.saveRegistrationConfiguration(configuration)
                first.fetchCurrentCustomer({ first.saveCustomer(it); loaded = true }, { throw it })
            }, { throw it })
        }, { throw it }, email, "rider-pass-1")
        waitFor { loaded }
        val intent = Intent(app, RegisterActivity::class.java).putExtra(RegisterActivity.EXTRA_STEP, RegisterStep.LICENSE_CHECK)
        activity = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        // single() fails the test when the activity holds no licence-check fragment or more than
        // one.
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<RegisterLicenseCheckFragment>().single()
    }

    /**
     * The country is set by its ISO name code, such as "DE" or "XK", before the click, so the step
     * reads the picked country when it starts.
     */
    private fun startCheck(country: String) {
        fragment.requireView().findViewById<CountryCodePicker>(R.id.register_license_check_country_ccp).setCountryForNameCode(country)
        // MaterialLoadingButton holds the clickable MaterialButton as its child
        val button = fragment.requireView().findViewById<ViewGroup>(R.id.register_license_check_button)
        (0 until button.childCount).map(button::getChildAt).filterIsInstance<Button>().single().performClick()
    }

    /** Starts the check in Germany and returns the capture activity the step started. */
    private fun startCapture(): CaptureActivity {
        startCheck("DE")
        // Peeking leaves the started intent queued, so the next line can take it off the queue.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        // Building CaptureActivity from that very intent gives the test the config that the step
        // put into it.
        return Robolectric.buildActivity(CaptureActivity::class.java, intent).setup().get()
    }

    /**
     * Hands the capture's result code and intent to the fragment directly under
     * IXSAFEN_REQUEST_CODE, the way the step would receive them.
     */
    private fun returnResult(capture: CaptureActivity) =
            fragment.onActivityResult(IXSAFEN_REQUEST_CODE, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)

    @Test
    fun completedCapturePostsTheCheckAndCompletesTheRegistration() {
        openLicenceCheck()
        val capture = startCapture()
        val config = capture.intent.getSerializableExtra(CaptureActivity.EXTRA_CONFIG) as IxsafenConfig
        // The token and applicant id come from the backend's data; the flow is the driving licence
        // for the picked country, followed by one face capture.
        assertEquals("ixsafen-sdk-token-stand-in", config.token)
        assertEquals("applicant-c-rider", config.applicantId)
        val documentStep = config.flowSteps[0] as CaptureScreenStep
        assertEquals(DocumentType.DRIVING_LICENCE, documentStep.documentType)
        assertEquals("DE", documentStep.countryCode.code)
        assertEquals(listOf(FlowStep.CAPTURE_FACE), config.flowSteps.drop(1))

        // The camera is granted before the click, so the capture ends with RESULT_OK, unlike in
        // deniedCameraLeadsToTheAppSettings.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        capture.findViewById<Button>(com.ixsafen.android.sdk.capture.R.id.ixsafen_capture_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        returnResult(capture)

        // Only after a completed capture does the fragment post the check: the server's PENDING
        // and the activity's RESULT_OK show that both the post and the step's completion happened.
        waitFor { activity.isFinishing }
        assertEquals("PENDING", server.customer(email)!!.licenceCheck)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun noFaceStepWithoutFacialSimilarityAndUnsupportedCountryStops() {
        // With facial_similarity set to false in the seed, the flow keeps only the document step,
        // so its size is 1.
        server.seed.ixsafen.addProperty("facial_similarity", false)
        openLicenceCheck()
        val config = startCapture().intent.getSerializableExtra(CaptureActivity.EXTRA_CONFIG) as IxsafenConfig
        assertEquals(1, config.flowSteps.size)

        // This is a second click in the same fragment, now with "XK". The toast, together with no
        // newly started activity, shows that the country is refused before any capture starts.
        startCheck("XK")
        waitFor { ShadowToast.getTextOfLatestToast() == "Sorry, your country is not supported yet!" }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Loading ended: another country can be picked and checked.
        assertFalse(activity.findViewById<StepperLayout>(R.id.register_stepperLayout).isInProgress)
        assertTrue(listOf(R.id.register_license_check_country_ccp, R.id.register_license_check_button)
                .all { fragment.requireView().findViewById<View>(it).isEnabled })
    }

    @Test
    fun deniedCameraLeadsToTheAppSettings() {
        openLicenceCheck()
        val capture = startCapture()
        // Clicking without the camera permission makes the capture ask for it. Answering with
        // denied ends the capture, and the fragment turns that result into the dialog.
        capture.findViewById<Button>(com.ixsafen.android.sdk.capture.R.id.ixsafen_capture_button).performClick()
        val request = shadowOf(capture).lastRequestedPermission
        capture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        returnResult(capture)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.registration_license_check_no_camera_permission_message),
                shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work of the click run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // No check is posted on the denied path.
        assertEquals("NOT_YET_TRIGGERED", server.customer(email)!!.licenceCheck)
    }

    @Test
    fun sdkErrorShowsItsMessage() {
        // With an empty applicant id the capture still starts, but it ends with RESULT_ERROR. Its
        // EXTRA_ERROR text becomes the toast, and the registration stays open.
        server.updateCustomer(email) { it.applicantId = "" }
        openLicenceCheck()
        val capture = startCapture()
        assertEquals(CaptureActivity.RESULT_ERROR, shadowOf(capture).resultCode)
        returnResult(capture)
        assertEquals(shadowOf(capture).resultIntent.getStringExtra(CaptureActivity.EXTRA_ERROR),
                ShadowToast.getTextOfLatestToast())
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun withoutTokenOrApplicantTheStepCompletesAtOnce() {
        // A null applicant id means no capture starts and the step completes at once. The second
        // half does the same with mobile_sdk_token removed from the seed.
        server.updateCustomer(email) { it.applicantId = null }
        openLicenceCheck()
        startCheck("DE")
        waitFor { activity.isFinishing }

        server.updateCustomer(email) { it.applicantId = "applicant-c-rider" }
        server.seed.ixsafen.remove("mobile_sdk_token")
        // openLicenceCheck reassigns activity and fragment, so the assertions below look at the
        // second registration.
        openLicenceCheck()
        startCheck("DE")
        waitFor { activity.isFinishing }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Neither path posts a check.
        assertEquals("NOT_YET_TRIGGERED", server.customer(email)!!.licenceCheck)
    }
}
