// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui.options

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.utils.CountryCode

/** The document step with its document type and issuing country already chosen. */
class CaptureScreenStep(val documentType: DocumentType, val countryCode: CountryCode) : FlowStep(CaptureType.DOCUMENT)
