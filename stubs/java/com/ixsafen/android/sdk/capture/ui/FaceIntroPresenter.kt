// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui

import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor

class FaceIntroPresenter(private val analyticsInteractor: AnalyticsInteractor) {

    fun trackFaceIntro() {
        analyticsInteractor.track("face_intro")
    }
}
