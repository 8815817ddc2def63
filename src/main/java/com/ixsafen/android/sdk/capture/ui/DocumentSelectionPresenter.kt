/*
 * Forwards whether the document-type selection is visible to the analytics interactor and adds no
 * logic of its own.
 */
package com.ixsafen.android.sdk.capture.ui

import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor

class DocumentSelectionPresenter(
        private val analyticsInteractor: AnalyticsInteractor
) {
    fun trackDocumentSelection(isVisible: Boolean) {
        analyticsInteractor.trackDocumentTypeSelection(isVisible)
    }
}
