// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixsafen.android.sdk.capture.ExitCode
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.common.di.SdkComponent
import com.ixsafen.android.sdk.capture.ui.camera.CapturePresenter
import com.ixsafen.android.sdk.capture.ui.country_selection.CountrySelectionPresenter
import com.ixsafen.android.sdk.capture.ui.options.CaptureScreenStep
import com.ixsafen.android.sdk.capture.utils.CountryCode
import com.ixsafen.api.client.data.Applicant
import com.ixsafen.api.client.data.Region
import io.reactivex.disposables.Disposable

/**
 * The capture flow. It checks the configuration, shows the camera screen (EmptyFragment: the
 * stand-in has no camera) and finishes with a result: the Capture button (with the camera
 * permission) completes every step, the Exit button or back leaves, a denied camera permission
 * leaves with CAMERA_PERMISSION_DENIED, and a blank token or applicant ends in an error.
 */
class CaptureActivity : AppCompatActivity() {

    internal lateinit var capturePresenter: CapturePresenter
    internal lateinit var documentSelectionPresenter: DocumentSelectionPresenter
    internal lateinit var countrySelectionPresenter: CountrySelectionPresenter
    internal lateinit var faceIntroPresenter: FaceIntroPresenter

    private lateinit var config: IxsafenConfig
    private lateinit var applicant: Applicant
    private var locationLookup: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ixsafen_activity_capture)
        val config = intent.getSerializableExtra(EXTRA_CONFIG) as? IxsafenConfig
        if (config == null || config.token.isBlank() || config.applicantId.isBlank()) {
            finishWithError(null, "The SDK token or the applicant is missing")
            return
        }
        this.config = config
        val documentStep = config.flowSteps.filterIsInstance<CaptureScreenStep>().firstOrNull()
        applicant = Applicant(config.applicantId, regionOf(documentStep?.countryCode))

        val component = SdkComponent(applicationContext, config)
        component.inject(this)
        // The document type and country come with the step, so the selection screens stay hidden.
        documentSelectionPresenter.trackDocumentSelection(documentStep == null)
        if (documentStep != null && !countrySelectionPresenter.isSupported(documentStep.documentType, documentStep.countryCode)) {
            finishWithError(applicant, "This document is not supported for the chosen country")
            return
        }
        locationLookup = countrySelectionPresenter.trackLocation()
        if (config.flowSteps.any { it.captureType == CaptureType.FACE }) faceIntroPresenter.trackFaceIntro()

        if (savedInstanceState == null) {
            val fragment = EmptyFragment()
            component.inject(fragment)
            supportFragmentManager.beginTransaction().replace(R.id.ixsafen_capture_container, fragment).commit()
        }
        findViewById<Button>(R.id.ixsafen_capture_button).setOnClickListener { onCaptureClicked() }
        findViewById<Button>(R.id.ixsafen_exit_button).setOnClickListener { finishExited(ExitCode.USER_CANCELED) }
    }

    override fun onDestroy() {
        locationLookup?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() = finishExited(ExitCode.USER_CANCELED)

    private fun onCaptureClicked() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            finishCompleted()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_PERMISSION_REQUEST) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) finishCompleted()
        else finishExited(ExitCode.CAMERA_PERMISSION_DENIED)
    }

    private fun finishCompleted() {
        val captures = capturePresenter.capture(config.flowSteps)
        finishWith(RESULT_OK, applicant) { putExtra(EXTRA_CAPTURES, gson.toJson(captures)) }
    }

    private fun finishExited(exitCode: ExitCode) =
            finishWith(RESULT_CANCELED, applicant) { putExtra(EXTRA_EXIT_CODE, exitCode.name) }

    private fun finishWithError(applicant: Applicant?, message: String) =
            finishWith(RESULT_ERROR, applicant) { putExtra(EXTRA_ERROR, message) }

    private fun finishWith(resultCode: Int, applicant: Applicant?, extras: Intent.() -> Unit) {
        val data = Intent().apply(extras)
        applicant?.let { data.putExtra(EXTRA_APPLICANT, gson.toJson(it)) }
        setResult(resultCode, data)
        finish()
    }

    /** The region holding the applicant's data: the UK and the US keep their own, the rest is in the EU. */
    private fun regionOf(countryCode: CountryCode?) = when (countryCode?.code) {
        "GB" -> Region.UK
        "US" -> Region.US
        else -> Region.EU
    }

    companion object {
        const val EXTRA_CONFIG = "ixsafen_config"
        const val EXTRA_APPLICANT = "ixsafen_applicant"
        const val EXTRA_CAPTURES = "ixsafen_captures"
        const val EXTRA_EXIT_CODE = "ixsafen_exit_code"
        const val EXTRA_ERROR = "ixsafen_error"
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER
        private const val CAMERA_PERMISSION_REQUEST = 2001

        /** Reads and writes the upload records and the result extras. */
        internal val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create()
    }
}
