/*
 * Runs an identity-document capture as a registration step and completes the step once the capture
 * has been checked. A button click fetches the Ixsafen configuration. onIxsafenConfigurationLoaded
 * resolves the country chosen in the picker, builds a document-capture flow with an optional face
 * step, and launches it for a result. The client kept in ixsafenClient must be set before that
 * launch, because onActivityResult hands the result back to it. The client then routes the result
 * to onLicenseCheckReady, onLicenseCheckError or onLicenseCheckCanceled, and only the ready path
 * posts the check and completes the step.
 */
package com.zendavio.smasbaseuserapp.fragments.registration

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.hbb20.CountryCodePicker
import com.zendavio.materialLoadingbutton.MaterialLoadingButton
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smascorelib.apiCalls.fetchIxsafenConfiguration
import com.zendavio.smascorelib.apiCalls.postIxsafenCheck
import com.zendavio.smascorelib.entities.configuration.IxsafenConfiguration
import com.zendavio.smascorelib.entities.configuration.RegistrationConfigurationType
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.ExitCode
import com.ixsafen.android.sdk.capture.Ixsafen
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.IxsafenFactory
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.ui.options.CaptureScreenStep
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.android.sdk.capture.utils.CountryCode
import com.ixsafen.api.client.data.Applicant
import com.stepstone.stepper.VerificationError

import org.jetbrains.anko.alert
import org.jetbrains.anko.find
import org.jetbrains.anko.toast

/**
 * Registration step that runs the Ixsafen document capture, with an optional face capture, and then
 * posts the check before completing.
 */
class RegisterLicenseCheckFragment : AbstractRegistrationFragment() {

    /**
     * Assigned when the configuration arrives and read in onActivityResult; while it is null,
     * results for the Ixsafen request code are dropped.
     */
    private var ixsafenClient: Ixsafen? = null

    override fun getAnalyticsEvent() = AnalyticsEvent.RegistrationStepDriverLicenseCheckIntro

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_register_license_check, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.find<MaterialLoadingButton>(R.id.register_license_check_button)
                .setOnClickListener {
                    // Loading is switched on before the fetch. Both callbacks are method
                    // references, so a success lands in onIxsafenConfigurationLoaded and a failure
                    // lands in onError.
                    trackAnalyticsEvent(AnalyticsEvent.RegistrationStepDriverLicenseCheckStarted)
                    smasActivity()?.setLoading(true)
                    smasActivity()?.fetchIxsafenConfiguration(::onIxsafenConfigurationLoaded, ::onError)
                }
    }

    internal fun onIxsafenConfigurationLoaded(ixsafenConfiguration: IxsafenConfiguration) {
        val countryCcp = view!!.find<CountryCodePicker>(R.id.register_license_check_country_ccp)
        // The picker's name code is upper-cased before the lookup, so "gb" is looked up as "GB".
        val countryCode = countryCcp.selectedCountryNameCode.toUpperCase()
                .let(CountryCode.Companion::getByCode)
        // Country codes that CountryCode cannot resolve stop the flow here, before any Ixsafen
        // client is created.
        if (countryCode == null) {
            smasActivity()?.setLoading(false)
            requireActivity().toast("Sorry, your country is not supported yet!")
            return
        }
        // Everything below runs only when smasActivity() returns an activity, and loading is
        // cleared before the capture screen opens.
        smasActivity()?.let { activity ->
            activity.setLoading(false)
            ixsafenClient = IxsafenFactory.create(activity).client

            val token = ixsafenConfiguration.mobileSdkToken
            val applicantId = loadCustomer()?.ixsafen?.applicantId
            // The flow needs both the SDK token from the configuration and the applicant id stored
            // on the customer. If either is missing, no capture runs and the step completes with
            // null.
            if (token != null && applicantId != null) {
                // The document capture always comes first; the face capture is appended only when
                // facialSimilarity is true, so the flow holds one or two steps.
                val flow = mutableListOf<FlowStep>()
                flow.add(CaptureScreenStep(getDocumentType(ixsafenConfiguration), countryCode))
                getCaptureFace(ixsafenConfiguration)?.let(flow::add)
                val ixsafenConfig = IxsafenConfig.builder()
                        .withToken(token)
                        .withApplicant(applicantId)
                        .withCustomFlow(flow.toTypedArray())
                        .build()
                val ixsafenFlow = ixsafenClient?.createIntent(ixsafenConfig)

                // The request code is matched in onActivityResult to send the result to
                // ixsafenClient.
                startActivityForResult(ixsafenFlow, IXSAFEN_REQUEST_CODE)
            } else {
                requireActivity().toast("Ixsafen not configured, lucky you!")
                activity.onCompleted(null)
            }
        }
    }

    /**
     * The when covers every configured type, and a missing type falls back to driving licence, so
     * null and DRIVING_LICENCE give the same capture.
     */
    private fun getDocumentType(ixsafenConfiguration: IxsafenConfiguration) =
            when (ixsafenConfiguration.documentType) {
                null -> DocumentType.DRIVING_LICENCE
                RegistrationConfigurationType.PASSPORT -> DocumentType.PASSPORT
                RegistrationConfigurationType.DRIVING_LICENCE -> DocumentType.DRIVING_LICENCE
                RegistrationConfigurationType.NATIONAL_IDENTITY_CARD -> DocumentType.NATIONAL_IDENTITY_CARD
                RegistrationConfigurationType.RESIDENCE_PERMIT -> DocumentType.RESIDENCE_PERMIT
            }

    /**
     * Returning null leaves the face step out of the flow.
     */
    private fun getCaptureFace(ixsafenConfiguration: IxsafenConfiguration) =
            if (ixsafenConfiguration.facialSimilarity) FlowStep.CAPTURE_FACE
            else null

    override fun onSelected() {
        super.onSelected()
        // Each time the step is selected, the stored country name code preselects the picker;
        // nothing changes if no code is stored or the view is gone.
        smasActivity()?.loadCountryCode()
                ?.let { countryNameCode -> view?.find<CountryCodePicker>(R.id.register_license_check_country_ccp)
                        ?.setCountryForNameCode(countryNameCode) }
    }

    fun onLicenseCheckReady() {
        // Loading stays on until postIxsafenCheck calls back. Success completes the step with
        // null, and failure goes to onError.
        smasActivity()?.setLoading(true)

        smasActivity()?.postIxsafenCheck({ smasActivity()?.onCompleted(null) }, ::onError)
    }

    fun onLicenseCheckError(error: IxsafenException) {
        // Only the message is shown, and nothing appears if it is null; the step is not completed,
        // so the button can start the flow again.
        error.message?.let { message -> requireActivity().toast(message) }
    }

    fun onLicenseCheckCanceled(exitCode: ExitCode) {
        // Only a denied camera permission prompts the user, and only while the view exists; any
        // other exit code returns silently.
        if (view != null && exitCode == ExitCode.CAMERA_PERMISSION_DENIED) {
            requireActivity().alert(getString(R.string.registration_license_check_no_camera_permission_message)) {
                positiveButton(android.R.string.yes) {
                    // Opens the app's details screen so the camera permission can be granted
                    // there.
                    smasActivity()?.openInstalledAppDetails()
                }
                negativeButton(android.R.string.no) {}
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IXSAFEN_REQUEST_CODE) {
            // Each outcome of the capture goes to exactly one of the three handlers; the applicant
            // and captures passed in are not used.
            ixsafenClient?.handleActivityResult(resultCode, data, object : Ixsafen.IxsafenResultListener {
                override fun onError(exception: IxsafenException, applicant: Applicant?) {
                    onLicenseCheckError(exception)
                }

                override fun userCompleted(applicant: Applicant, captures: Captures) {
                    onLicenseCheckReady()
                }

                override fun userExited(exitCode: ExitCode, applicant: Applicant) {
                    onLicenseCheckCanceled(exitCode)
                }
            })
        } else {
            // Other request codes are left to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStepVerified() {
    }

    /**
     * Returning null reports no verification error, so the step is never held back here; it moves
     * on through onCompleted.
     */
    override fun verifyStep(): VerificationError? = null
}

/**
 * Sent with the Ixsafen intent and matched in onActivityResult to recognise its result.
 */
const val IXSAFEN_REQUEST_CODE = 123
