// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui.camera

import com.google.gson.JsonObject
import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor
import com.ixsafen.android.sdk.capture.barcode.BarcodeDetector
import com.ixsafen.android.sdk.capture.common.preferences.PreferencesManager
import com.ixsafen.android.sdk.capture.native_detector.NativeDetector
import com.ixsafen.android.sdk.capture.ui.CaptureActivity
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.liveness.LivenessInteractor
import com.ixsafen.android.sdk.capture.ui.options.CaptureScreenStep
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.android.sdk.capture.validation.BackendValidationsManager
import com.ixsafen.api.client.data.DocSide
import com.ixsafen.api.client.data.DocType
import com.ixsafen.api.client.data.DocumentUpload
import com.ixsafen.api.client.data.LivePhotoUpload
import com.ixsafen.api.client.data.LiveVideoUpload
import com.ixsafen.api.client.data.Report
import java.util.Date
import java.util.UUID

/**
 * Runs the flow's steps and files an upload for each capture. The stand-in has no camera and no
 * vendor service: its frames are empty (file size 0) and it writes the upload records itself, in
 * the service's JSON form, which Gson reads into the upload classes.
 */
class CapturePresenter(
        private val nativeDetector: NativeDetector,
        private val barcodeDetector: BarcodeDetector,
        private val analyticsInteractor: AnalyticsInteractor,
        private val livenessInteractor: LivenessInteractor,
        private val preferencesManager: PreferencesManager,
        private val backendValidationsManager: BackendValidationsManager
) {

    fun capture(flowSteps: Array<FlowStep>): Captures {
        val documents = mutableListOf<DocumentUpload>()
        var face: LivePhotoUpload? = null
        var video: LiveVideoUpload? = null
        val reports = mutableListOf<Report>()
        for (step in flowSteps) {
            when (step.captureType) {
                CaptureType.DOCUMENT -> {
                    val docType = (step as CaptureScreenStep).documentType.docType
                    // A passport has one page to capture; the other documents a front and a back.
                    val sides = if (docType == DocType.PASSPORT) listOf(DocSide.FRONT) else DocSide.values().toList()
                    sides.mapTo(documents) { side ->
                        upload(DocumentUpload::class.java, "document_${side.id}.jpg", "image/jpeg") {
                            add("type", CaptureActivity.gson.toJsonTree(docType))
                            addProperty("side", side.id)
                            add("sdk_warnings", CaptureActivity.gson.toJsonTree(backendValidationsManager.documentWarnings()))
                        }
                    }
                    reports += Report(Report.Type.DOCUMENT)
                }
                CaptureType.FACE -> {
                    face = upload(LivePhotoUpload::class.java, "face.jpg", "image/jpeg")
                    reports += Report(Report.Type.FACIAL_SIMILARITY)
                }
                CaptureType.VIDEO -> {
                    video = upload(LiveVideoUpload::class.java, "face.mp4", "video/mp4")
                    reports += Report(Report.Type.FACIAL_SIMILARITY, Report.Variant.VIDEO)
                }
            }
            analyticsInteractor.track("capture", "type" to step.captureType.name)
        }
        // The reports these captures allow the check to run, e.g. "document;standard"
        analyticsInteractor.track("flow_completed", "reports" to reports.joinToString(","))
        return Captures(documents, face, video)
    }

    private fun <T> upload(type: Class<T>, fileName: String, fileType: String, fill: JsonObject.() -> Unit = {}): T {
        val record = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            add("created_at", CaptureActivity.gson.toJsonTree(Date()))
            addProperty("file_name", fileName)
            addProperty("file_type", fileType)
            addProperty("file_size", 0)
            fill()
        }
        return CaptureActivity.gson.fromJson(record, type)
    }
}
