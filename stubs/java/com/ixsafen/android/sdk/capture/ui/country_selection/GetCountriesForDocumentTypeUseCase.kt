// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui.country_selection

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.utils.CountryCode

class GetCountriesForDocumentTypeUseCase {

    /** The stand-in holds no per-document list of the vendor, so every ISO country is offered. */
    fun build(documentType: DocumentType): List<CountryCode> = CountryCode.all()
}
