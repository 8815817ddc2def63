/*
 * Exercises the code scanner: ScanCodeActivity with its camera permission, torch and QR callback,
 * and EnterCodeActivity for typed codes. Both return an AvailableVehicle to their caller as JSON
 * in the result intent. startScan() builds the activity and answers its permission request by
 * hand. scan() skips the camera: it takes the callback the activity handed to zxing's BarcodeView
 * and feeds it a QR result that zxing encoded and decoded itself. A local BackendServer answers
 * the vehicle lookups, and a recording analytics provider collects the events being checked.
 */
package com.zendavio.smasbaseuserapp.activities.scancode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.hardware.Camera
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.journeyapps.barcodescanner.CameraPreview
import com.zendavio.smasbaseuserapp.TestSupport.app
import com.zendavio.smasbaseuserapp.TestSupport.recordAnalytics
import com.zendavio.smasbaseuserapp.TestSupport.startBackend
import com.zendavio.smasbaseuserapp.TestSupport.waitFor
import com.zendavio.smasbaseuserapp.analytics.AnalyticsEvent
import com.zendavio.smascorelib.entities.vehicle.AvailableVehicle
import org.junit.After
import org.junit.Before
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.zendavio.smasbaseuserapp.MapTestSupport
import com.zendavio.smasbaseuserapp.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanCodeTest {

    private val server = startBackend()
    private lateinit var events: MutableList<Pair<AnalyticsEvent, Map<String, Any>>>
    /**
     * A copy taken under the list's lock, as iterating a synchronized list requires.
     */
    private val tracked get() = synchronized(events) { events.map { it.first } }

    @Before
    fun recordEvents() {
        // Adds a fresh recording provider to the app's analytics before each test.
        events = recordAnalytics()
    }

    /** A back camera for zxing to open. */
    @Before
    fun addCamera() = ShadowCamera.addCameraInfo(0, Camera.CameraInfo())

    @After
    fun tearDown() = server.stop()

    @Test
    fun scannedUrlReturnsTheVehicleToTheMap() {
        // Opens the map the way MapTestSupport starts it, so the scan screen is reached through
        // the map's button and its intent.
        val map = MapTestSupport.launch()
        map.findViewById<View>(R.id.map_scan_code_button).performClick()
        val fromMap = shadowOf(map).nextStartedActivityForResult.intent
        assertEquals(ScanCodeActivity::class.java.name, fromMap.component!!.className)
        // The permission is granted, so the overlay for a missing camera stays hidden.
        val activity = startScan(intent = fromMap)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scan_code_overlay_layout).visibility)
        // A URL whose scanCode query parameter holds the vehicle code; the activity looks the
        // vehicle up and finishes with RESULT_OK.
        scan(activity, "https://app.example/vehicle?scanCode=100101")
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("v-berlin-1", returnedVehicle(activity).id)
        assertTrue(AnalyticsEvent.VehicleScanCodeExecuted in tracked)
    }

    @Test
    fun torchButtonSwitchesTheLightAndItsLook() {
        val activity = startScan()
        val torch = activity.findViewById<FloatingActionButton>(R.id.scan_code_torch_button)
        // The torch state is a private field of zxing's CameraPreview, read by reflection after
        // each click.
        val torchOn = CameraPreview::class.java.getDeclaredField("torchOn").apply { isAccessible = true }
        // Off shows the front colour as the tint and on shows the back colour; the second click
        // restores both the light and the tint.
        assertEquals(activity.getColor(R.color.second_button_front), torch.backgroundTintList!!.defaultColor)
        torch.performClick()
        assertTrue(torchOn.getBoolean(barcodeView(activity)))
        assertEquals(activity.getColor(R.color.second_button_back), torch.backgroundTintList!!.defaultColor)
        torch.performClick()
        assertFalse(torchOn.getBoolean(barcodeView(activity)))
        assertEquals(activity.getColor(R.color.second_button_front), torch.backgroundTintList!!.defaultColor)
    }

    @Test
    fun enteredCodeGoesBackThroughTheScanScreen() {
        val scanActivity = startScan()
        scanActivity.findViewById<View>(R.id.scan_code_enter_code_button).performClick()
        val started = shadowOf(scanActivity).nextStartedActivityForResult
        // The enter-code screen is started for a result under REQUEST_CODE_SCAN_CODE.
        assertEquals(REQUEST_CODE_SCAN_CODE, started.requestCode)
        val activity = Robolectric.buildActivity(EnterCodeActivity::class.java, started.intent).setup().get()
        val field = activity.findViewById<EditText>(R.id.enter_code_editText_code)
        // Blank input is not submitted, so the field stays enabled.
        field.setText("  ")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertTrue(field.isEnabled)
        field.setText("100102")
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        waitFor { activity.isFinishing }
        assertEquals("v-berlin-2", returnedVehicle(activity).id)
        // An exact list: the typed code records only the enter-code event and no scan event.
        assertEquals(listOf(AnalyticsEvent.VehicleEnterCodeExecuted), tracked)
        // Hands the enter-code result back to the scan screen, which passes the vehicle on and
        // finishes.
        shadowOf(scanActivity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        assertTrue(scanActivity.isFinishing)
        assertEquals("v-berlin-2", returnedVehicle(scanActivity).id)
    }

    /** Code rules and error branches: each rejection shows its message and scanning resumes. */
    @Test
    fun rejectedCodesShowTheirMessageAndScanningResumes() {
        val activity = startScan()
        // A URL without the scanCode parameter, a code the server has no available vehicle for,
        // and a non-numeric scanCode each give their own message.
        for ((text, message) in listOf(
                "https://app.example/vehicle?id=100101" to R.string.scan_code_error_no_scan_code_found_message,
                "999999" to R.string.scan_code_error_vehicle_not_available_message,
                "https://app.example/vehicle?scanCode=ABC" to R.string.scan_code_error_code_not_valid_message)) {
            scan(activity, text)
            waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(message) }
            // The camera is still open, so scanning went on after the rejection.
            assertNotNull(barcodeView(activity).cameraInstance)
            assertFalse(activity.isFinishing)
            // Cleared so the next wait cannot be satisfied by an earlier toast.
            ShadowToast.reset()
        }
        // A bare number is accepted as well as the URL form.
        scan(activity, "100103")
        waitFor { activity.isFinishing }
        assertEquals("v-berlin-3", returnedVehicle(activity).id)
    }

    @Test
    fun deniedCameraShowsTheOverlayAndRetryAsksAgain() {
        // Denied, so the overlay shows the missing-permission text.
        val activity = startScan(grant = false)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scan_code_overlay_layout).visibility)
        assertEquals(activity.getString(R.string.scan_code_error_missing_permission_message),
                activity.findViewById<TextView>(R.id.scan_code_error_textView).text.toString())
        val denied = shadowOf(activity).lastRequestedPermission
        activity.findViewById<View>(R.id.scan_code_retry_camera_access_button).performClick()
        // Retry must create a new permission request rather than leave the earlier one as the
        // latest.
        assertNotSame(denied, shadowOf(activity).lastRequestedPermission)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    /**
     * The vehicle comes back as JSON in EXTRA_AVAILABLE_VEHICLE and is parsed with the activity's
     * own Gson.
     */
    private fun returnedVehicle(activity: AbstractCodeActivity): AvailableVehicle = activity.gson().fromJson(
            shadowOf(activity).resultIntent.getStringExtra(AbstractCodeActivity.EXTRA_AVAILABLE_VEHICLE), AvailableVehicle::class.java)

    /** A QR image made with zxing's writer, decoded back by zxing's reader, as the camera would. */
    private fun qrResult(text: String): BarcodeResult {
        // A 200×200 bit matrix of the encoded text.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Row-major: index it maps to x = it % width and y = it / width. Set bits become opaque
        // black, and the rest become -1, which is opaque white as ARGB.
        val pixels = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) 0xFF000000.toInt() else -1 }
        // Decoding the image gives a real zxing Result with its text and format, as a camera frame
        // would.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(m.width, m.height, pixels))))
        // No camera frame exists, so the source data is null.
        return BarcodeResult(decoded, null)
    }

    /** Starts the scan screen as the map does and answers the camera permission request. */
    private fun startScan(grant: Boolean = true, intent: Intent = Intent(app, ScanCodeActivity::class.java)): ScanCodeActivity {
        // setup() runs the lifecycle, during which the activity asks for the camera permission.
        val activity = Robolectric.buildActivity(ScanCodeActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Granting in the shadow application also makes later permission checks report granted,
        // not only the callback below.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Robolectric records the request but does not answer it, so the result is delivered here
        // with the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
        // Idles the main looper once so work posted by the permission result runs.
        waitFor { true }
        return activity
    }

    private fun barcodeView(activity: Activity): BarcodeView =
            activity.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView

    /** Hands the callback the screen gave the barcode view a decoded QR code. */
    private fun scan(activity: ScanCodeActivity, text: String) {
        // The callback is a private field of BarcodeView, set when the activity started decoding;
        // calling it directly bypasses the camera preview.
        val field = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (field.get(barcodeView(activity)) as BarcodeCallback).barcodeResult(qrResult(text))
    }
}
