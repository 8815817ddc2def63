// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.common.di

import android.content.Context
import com.ixsafen.analytics.api.AnalyticsApi
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor
import com.ixsafen.android.sdk.capture.analytics.IdentityInteractor
import com.ixsafen.android.sdk.capture.barcode.BarcodeDetector
import com.ixsafen.android.sdk.capture.common.preferences.PreferencesManager
import com.ixsafen.android.sdk.capture.native_detector.NativeDetector
import com.ixsafen.android.sdk.capture.network.GeoIpApi
import com.ixsafen.android.sdk.capture.ui.DocumentSelectionPresenter
import com.ixsafen.android.sdk.capture.ui.FaceIntroPresenter
import com.ixsafen.android.sdk.capture.ui.camera.CapturePresenter
import com.ixsafen.android.sdk.capture.ui.camera.liveness.LivenessInteractor
import com.ixsafen.android.sdk.capture.ui.country_selection.CountrySelectionPresenter
import com.ixsafen.android.sdk.capture.ui.country_selection.GetCountriesForDocumentTypeUseCase
import com.ixsafen.android.sdk.capture.utils.ImageUtils
import com.ixsafen.android.sdk.capture.validation.BackendValidationsManager

/** Makes the parts of one capture flow; the SdkModule_Provide…Factory classes call it. */
class SdkModule(private val config: IxsafenConfig) {

    fun provideAnalyticsApi(context: Context) = AnalyticsApi(context)

    fun provideIdentityInteractor() = IdentityInteractor(config.applicantId)

    fun provideAnalyticsInteractor(analyticsApi: AnalyticsApi, identityInteractor: IdentityInteractor) =
            AnalyticsInteractor(analyticsApi, identityInteractor)

    fun provideBackendValidationsManager(nativeDetector: NativeDetector) = BackendValidationsManager(nativeDetector)

    fun provideBarcodeDetector(imageUtils: ImageUtils) = BarcodeDetector(imageUtils)

    fun provideCapturePresenter(
            nativeDetector: NativeDetector,
            barcodeDetector: BarcodeDetector,
            analyticsInteractor: AnalyticsInteractor,
            livenessInteractor: LivenessInteractor,
            preferencesManager: PreferencesManager,
            backendValidationsManager: BackendValidationsManager
    ) = CapturePresenter(nativeDetector, barcodeDetector, analyticsInteractor, livenessInteractor,
            preferencesManager, backendValidationsManager)

    fun provideCountrySelectionPresenter(
            getCountriesForDocumentTypeUseCase: GetCountriesForDocumentTypeUseCase,
            analyticsInteractor: AnalyticsInteractor,
            geoIpApi: GeoIpApi
    ) = CountrySelectionPresenter(getCountriesForDocumentTypeUseCase, analyticsInteractor, geoIpApi)

    fun provideDocumentSelectionPresenter(analyticsInteractor: AnalyticsInteractor) =
            DocumentSelectionPresenter(analyticsInteractor)

    fun provideFaceIntroPresenter(analyticsInteractor: AnalyticsInteractor) = FaceIntroPresenter(analyticsInteractor)
}
