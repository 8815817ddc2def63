// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.analytics

/** Who the tracked events are about. */
class IdentityInteractor(private val applicantId: String) {

    fun identity(): Map<String, Any?> = mapOf("applicant_id" to applicantId)
}
