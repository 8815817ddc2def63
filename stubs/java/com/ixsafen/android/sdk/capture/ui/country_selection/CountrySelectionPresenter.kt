// Stand-in for the identity SDK (camera capture and the vendor's service; not served by any registry; written
// from this app's callers).
package com.ixsafen.android.sdk.capture.ui.country_selection

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor
import com.ixsafen.android.sdk.capture.network.GeoIpApi
import com.ixsafen.android.sdk.capture.utils.CountryCode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CountrySelectionPresenter(
        private val getCountriesForDocumentTypeUseCase: GetCountriesForDocumentTypeUseCase,
        private val analyticsInteractor: AnalyticsInteractor,
        private val geoIpApi: GeoIpApi
) {

    fun isSupported(documentType: DocumentType, countryCode: CountryCode): Boolean {
        val supported = getCountriesForDocumentTypeUseCase.build(documentType).any { it.code == countryCode.code }
        analyticsInteractor.track("country_selection", "country" to countryCode.code, "supported" to supported)
        return supported
    }

    /** Tracks the country the device is in; a failed lookup is tracked without one. */
    fun trackLocation(): Disposable = geoIpApi.getLocation()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ analyticsInteractor.track("geo_ip", "country" to it.countryCode) },
                    { analyticsInteractor.track("geo_ip", "country" to null) })
}
