// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.analytics

import com.ixsafen.analytics.api.AnalyticsApi

class AnalyticsInteractor(private val analyticsApi: AnalyticsApi, private val identityInteractor: IdentityInteractor) {

    fun trackDocumentTypeSelection(isVisible: Boolean) {
        track("document_type_selection", "visible" to isVisible)
    }

    fun track(event: String, vararg properties: Pair<String, Any?>) {
        analyticsApi.track(event, identityInteractor.identity() + properties)
    }
}
