// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture

import com.ixsafen.api.client.data.DocType

/** The document a capture step asks for, with the type its upload is filed under. */
enum class DocumentType(internal val docType: DocType) {
    PASSPORT(DocType.PASSPORT),
    DRIVING_LICENCE(DocType.DRIVING_LICENSE),
    NATIONAL_IDENTITY_CARD(DocType.NATIONAL_ID_CARD),
    RESIDENCE_PERMIT(DocType.UNKNOWN)
}
