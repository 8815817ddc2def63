/*
 * Builds a CountrySelectionPresenter from a GetCountriesForDocumentTypeUseCase, an
 * AnalyticsInteractor and a GeoIpApi, each supplied through a Provider and passed to
 * SdkModule.provideCountrySelectionPresenter. The factory holds only the module and the three
 * providers, so each get() asks all three for a value again.
 */
package com.ixsafen.android.sdk.capture.common.di;

import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor;
import com.ixsafen.android.sdk.capture.network.GeoIpApi;
import com.ixsafen.android.sdk.capture.ui.country_selection.CountrySelectionPresenter;
import com.ixsafen.android.sdk.capture.ui.country_selection.GetCountriesForDocumentTypeUseCase;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SdkModule_ProvideCountrySelectionPresenterFactory
    implements Factory<CountrySelectionPresenter> {
  private final SdkModule module;
  /**
   * Held as a Provider so the use case is resolved on each get(), not when the factory is built.
   */
  private final Provider<GetCountriesForDocumentTypeUseCase>
      getCountriesForDocumentTypeUseCaseProvider;
  private final Provider<AnalyticsInteractor> analyticsInteractorProvider;
  private final Provider<GeoIpApi> geoIpApiProvider;

  public SdkModule_ProvideCountrySelectionPresenterFactory(
      SdkModule module,
      Provider<GetCountriesForDocumentTypeUseCase> getCountriesForDocumentTypeUseCaseProvider,
      Provider<AnalyticsInteractor> analyticsInteractorProvider,
      Provider<GeoIpApi> geoIpApiProvider) {
    // These asserts guard the constructor only when assertions are enabled at runtime; otherwise a
    // null provider shows up later as a NullPointerException inside get().
    assert module != null;
    this.module = module;
    assert getCountriesForDocumentTypeUseCaseProvider != null;
    this.getCountriesForDocumentTypeUseCaseProvider = getCountriesForDocumentTypeUseCaseProvider;
    assert analyticsInteractorProvider != null;
    this.analyticsInteractorProvider = analyticsInteractorProvider;
    assert geoIpApiProvider != null;
    this.geoIpApiProvider = geoIpApiProvider;
  }

  @Override
  public CountrySelectionPresenter get() {
    // The use case, analytics interactor and GeoIpApi are fetched in that order before the module
    // is called; a null return from the module is turned into a NullPointerException with this
    // message.
    return Preconditions.checkNotNull(
        module.provideCountrySelectionPresenter(
            getCountriesForDocumentTypeUseCaseProvider.get(),
            analyticsInteractorProvider.get(),
            geoIpApiProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CountrySelectionPresenter> create(
      SdkModule module,
      Provider<GetCountriesForDocumentTypeUseCase> getCountriesForDocumentTypeUseCaseProvider,
      Provider<AnalyticsInteractor> analyticsInteractorProvider,
      Provider<GeoIpApi> geoIpApiProvider) {
    return new SdkModule_ProvideCountrySelectionPresenterFactory(
        module,
        getCountriesForDocumentTypeUseCaseProvider,
        analyticsInteractorProvider,
        geoIpApiProvider);
  }
}
