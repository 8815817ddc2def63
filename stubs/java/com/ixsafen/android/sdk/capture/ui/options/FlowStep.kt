// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui.options

import com.ixsafen.android.sdk.capture.ui.CaptureType
import java.io.Serializable

/** One step of the capture flow, told apart by what it captures. */
open class FlowStep internal constructor(val captureType: CaptureType) : Serializable {

    companion object {
        @JvmField
        val CAPTURE_FACE = FlowStep(CaptureType.FACE)
    }
}
