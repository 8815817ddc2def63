// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.validation

import com.ixsafen.android.sdk.capture.native_detector.NativeDetector
import com.ixsafen.api.client.data.DocumentValidationWarning
import com.ixsafen.api.client.data.DocumentValidationWarningsBundle

class BackendValidationsManager(private val nativeDetector: NativeDetector) {

    /** The warnings filed with a document upload: the stand-in's frames are empty, so no glare is found. */
    fun documentWarnings() = DocumentValidationWarningsBundle(DocumentValidationWarning(true))
}
