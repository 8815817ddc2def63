// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.common.di

import android.content.Context
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.common.preferences.PreferencesManager
import com.ixsafen.android.sdk.capture.native_detector.NativeDetector
import com.ixsafen.android.sdk.capture.network.NetworkComponent
import com.ixsafen.android.sdk.capture.network.NetworkModule
import com.ixsafen.android.sdk.capture.ui.CaptureActivity
import com.ixsafen.android.sdk.capture.ui.EmptyFragment
import com.ixsafen.android.sdk.capture.ui.camera.liveness.LivenessInteractor
import com.ixsafen.android.sdk.capture.ui.country_selection.GetCountriesForDocumentTypeUseCase
import com.ixsafen.android.sdk.capture.utils.ImageUtils
import dagger.MembersInjector
import dagger.internal.DoubleCheck
import dagger.internal.MembersInjectors
import javax.inject.Provider

/**
 * The object graph of one capture flow, wired by hand from the module's factories. Parts wrapped
 * in DoubleCheck are made once per flow; the others anew for each part that needs them.
 */
class SdkComponent(context: Context, config: IxsafenConfig) : NetworkComponent {

    private val module = SdkModule(config)
    private val networkModule = NetworkModule()

    private val analyticsApi = DoubleCheck.provider(
            SdkModule_ProvideAnalyticsApiFactory.create(module, Provider { context }))
    private val analyticsInteractor = DoubleCheck.provider(SdkModule_ProvideAnalyticsInteractorFactory.create(
            module, analyticsApi, DoubleCheck.provider(Provider { module.provideIdentityInteractor() })))
    private val nativeDetector = DoubleCheck.provider(Provider { NativeDetector() })
    private val geoIpApi = DoubleCheck.provider(Provider {
        networkModule.provideGeoIpApi(networkModule.provideGeoIpRetrofit())
    })

    private val capturePresenter = DoubleCheck.provider(SdkModule_ProvideCapturePresenterFactory.create(
            module,
            nativeDetector,
            SdkModule_ProvideBarcodeDetectorFactory.create(module, Provider { ImageUtils() }),
            analyticsInteractor,
            Provider { LivenessInteractor() },
            Provider { PreferencesManager() },
            SdkModule_ProvideBackendValidationsManagerFactory.create(module, nativeDetector)))
    private val documentSelectionPresenter = DoubleCheck.provider(
            SdkModule_ProvideDocumentSelectionPresenterFactory.create(module, analyticsInteractor))
    private val countrySelectionPresenter = DoubleCheck.provider(SdkModule_ProvideCountrySelectionPresenterFactory.create(
            module, Provider { GetCountriesForDocumentTypeUseCase() }, analyticsInteractor, geoIpApi))
    private val faceIntroPresenter = DoubleCheck.provider(
            SdkModule_ProvideFaceIntroPresenterFactory.create(module, analyticsInteractor))

    private val captureActivityInjector = MembersInjector<CaptureActivity> { activity ->
        activity.capturePresenter = capturePresenter.get()
        activity.documentSelectionPresenter = documentSelectionPresenter.get()
        activity.countrySelectionPresenter = countrySelectionPresenter.get()
        activity.faceIntroPresenter = faceIntroPresenter.get()
    }

    /** EmptyFragment has nothing to inject. */
    private val emptyFragmentInjector = MembersInjectors.noOp<EmptyFragment>()

    fun inject(activity: CaptureActivity) = captureActivityInjector.injectMembers(activity)

    fun inject(fragment: EmptyFragment) = emptyFragmentInjector.injectMembers(fragment)
}
