/*
 * Reads QR codes from the camera, turns each hit into a scan code and passes it to the inherited
 * checkCodeAndSetResult, with a manual-entry screen as a second route to a result. Decoding pauses
 * after every non-blank hit and resumes only when that code is rejected, so only one code is
 * checked at a time. The camera permission is requested on each onStart, and the preview resumes
 * only once it is granted; onPause pauses it again. Torch state is tracked only through the
 * TorchListener callbacks, which also repaint the torch button.
 */
package com.zendavio.smasbaseuserapp.activities.scancode

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.zendavio.smasbaseuserapp.R
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smasbaseuserapp.analytics.createAnalyticsMap
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer

/**
 * Request code used to launch EnterCodeActivity; onActivityResult forwards a result only when it
 * carries this code.
 */
const val REQUEST_CODE_SCAN_CODE = 5
/**
 * Key read from URL-shaped QR contents, so a link whose query has scanCode=AB12 yields the scan
 * code AB12.
 */
const val SCAN_CODE_QUERY_PARAMETER = "scanCode"

class ScanCodeActivity : AbstractCodeActivity(), DecoratedBarcodeView.TorchListener {

    private lateinit var barcodeView: DecoratedBarcodeView

    /**
     * Mirrors the torch state the view reports, not the state last requested, and onTorchClicked
     * reads it to choose which way to toggle.
     */
    private var torchOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_code)
        val toolbar = findViewById<Toolbar>(R.id.scan_code_toolbar)
        setSupportActionBar(toolbar)

        barcodeView = findViewById(R.id.zxing_barcode_scanner)
        // Decoding is limited to QR codes, and decodeContinuous keeps sending hits to callback
        // until pause is called.
        val formats = listOf<BarcodeFormat>(BarcodeFormat.QR_CODE)
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        barcodeView.decodeContinuous(callback)
        barcodeView.setStatusText("")
        barcodeView.setTorchListener(this)
        findViewById<MaterialButton>(R.id.scan_code_retry_camera_access_button).setOnClickListener {
            requestCameraPermission()
        }

        findViewById<MaterialButton>(R.id.scan_code_enter_code_button).setOnClickListener {
            onEnterCodeClicked()
        }

        findViewById<FloatingActionButton>(R.id.scan_code_torch_button).setOnClickListener {
            onTorchClicked()
        }

        // torchOn starts false, so the button is first painted in its off colors.
        updateTorchButton()
    }

    private fun onTorchClicked() {
        // Only asks the view to switch; torchOn and the button colors change when onTorchOn or
        // onTorchOff is called back.
        if (torchOn) {
            barcodeView.setTorchOff()
        } else {
            barcodeView.setTorchOn()
        }
    }

    override fun onTorchOn() {
        torchOn = true
        updateTorchButton()
    }

    /**
     * Sets the background color, both tint lists and the icon filter. On gives second_button_back
     * with a colorPrimary icon, and off gives second_button_front with a white icon.
     */
    private fun updateTorchButton() {
        if (torchOn) {
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.second_button_back))
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .backgroundTintList = ContextCompat.getColorStateList(this, R.color.second_button_back)
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .supportBackgroundTintList = ContextCompat.getColorStateList(this, R.color.second_button_back)
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        } else {
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.second_button_front))
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .backgroundTintList = ContextCompat.getColorStateList(this, R.color.second_button_front)
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .supportBackgroundTintList = ContextCompat.getColorStateList(this, R.color.second_button_front)
            findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onTorchOff() {
        torchOn = false
        updateTorchButton()
    }

    private fun onEnterCodeClicked() {
        startActivityForResult(Intent(this, EnterCodeActivity::class.java), REQUEST_CODE_SCAN_CODE)
        useSlideUpTransition()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or data-less manual entry leaves this screen open, while a successful one is
        // passed on unchanged as this activity's own result.
        if (requestCode == REQUEST_CODE_SCAN_CODE && resultCode == Activity.RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun finish() {
        // Runs on every call to finish, including both result paths, so the torch is switched off
        // before the screen closes.
        barcodeView.setTorchOff()
        super.finish()
    }

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            // A hit without text, or with blank text, is ignored and decoding keeps running.
            if (result?.text == null || result.text.isBlank()) {
                return
            }

            // Stops further hits while this code is being handled; every rejection path below
            // calls resume to restart scanning.
            barcodeView.pause()

            // start interpreting for the result.text
            interpretQRCode(result.text)
        }

        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity starts again, for example after returning from
        // EnterCodeActivity, so the preview is resumed only through a fresh grant.
        requestCameraPermission()
    }

    @SuppressLint("CheckResult")
    private fun requestCameraPermission() {
        val rxPermissions = RxPermissions(this)
        rxPermissions
                .request(Manifest.permission.CAMERA)
                .subscribe(object: Consumer<Boolean> {
                    override fun accept(granted: Boolean) {
                        // When access is denied, the preview stays paused and the overlay shows
                        // the missing-permission message; the retry button calls this method
                        // again.
                        if (granted) {
                            findViewById<RelativeLayout>(R.id.scan_code_overlay_layout).visibility = View.GONE
                            barcodeView.resume()
                        } else {
                            findViewById<RelativeLayout>(R.id.scan_code_overlay_layout).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.scan_code_error_textView).text = getString(R.string.scan_code_error_missing_permission_message)
                        }
                    }
                })

    }

    override fun onPause() {
        super.onPause()
        // Nothing resumes the camera here on return; that happens through the permission callback
        // started in onStart.
        barcodeView.pause()
    }

    override fun showHelpMenu(): Boolean = true

    private fun interpretQRCode(qrCode: String?) {
        if (URLUtil.isValidUrl(qrCode)) {
            // this is a link -> get the ?scanCode=XYZ parameter
            val parsedUri = Uri.parse(qrCode)

            // get the parameter
            val scanCode = parsedUri.getQueryParameter(SCAN_CODE_QUERY_PARAMETER)

            // is the query parameter not empty?
            if (!scanCode.isNullOrBlank()) {
                onScanCodeFound(scanCode)
            } else {
                // query parameter not found or empty
                val errorMsg = getString(R.string.scan_code_error_no_scan_code_found_message)
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()

                // restart scanning
                barcodeView.resume()
            }
        } else {
            // not a valid URI - just use the content directly
            onScanCodeFound(qrCode)
        }
    }

    private fun onScanCodeFound(qrCode: String?) {
        // The first lambda runs when the check succeeds and builds the analytics map from its
        // argument before closing with a slide-down transition; the second lambda runs on
        // rejection and restarts decoding.
        checkCodeAndSetResult(qrCode, {
            trackAnalyticsEvent(
                    AnalyticsEvent.VehicleScanCodeExecuted,
                    it.createAnalyticsMap()
            )
            finish()
            useSlideDownTransition()
        }, {
            barcodeView.resume()
        })
    }

    override fun setLoading(loading: Boolean) {
        // While a check is running, manual entry is disabled and the progress bar is shown; both
        // are restored when loading ends.
        findViewById<MaterialButton>(R.id.scan_code_enter_code_button).isEnabled = !loading
        findViewById<ProgressBar>(R.id.scan_code_progressBar).visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun isDarkTheme(): Boolean = false

    override fun useHomeAsUp(): Boolean {
        return true
    }
}
