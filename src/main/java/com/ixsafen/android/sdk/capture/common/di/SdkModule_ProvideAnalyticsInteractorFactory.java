/*
 * Supplies an AnalyticsInteractor by pulling an AnalyticsApi and an IdentityInteractor from their
 * providers and handing both to SdkModule.provideAnalyticsInteractor. The constructor only stores
 * the providers, so nothing is resolved until get() is called.
 */
package com.ixsafen.android.sdk.capture.common.di;

import com.ixsafen.analytics.api.AnalyticsApi;
import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor;
import com.ixsafen.android.sdk.capture.analytics.IdentityInteractor;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SdkModule_ProvideAnalyticsInteractorFactory
    implements Factory<AnalyticsInteractor> {
  private final SdkModule module;
  private final Provider<AnalyticsApi> analyticsApiProvider;
  private final Provider<IdentityInteractor> identityInteractorProvider;

  public SdkModule_ProvideAnalyticsInteractorFactory(
      SdkModule module,
      Provider<AnalyticsApi> analyticsApiProvider,
      Provider<IdentityInteractor> identityInteractorProvider) {
    // These asserts run only when Java assertions are enabled; otherwise a null provider is stored
    // and surfaces as a NullPointerException on the first get().
    assert module != null;
    this.module = module;
    assert analyticsApiProvider != null;
    this.analyticsApiProvider = analyticsApiProvider;
    assert identityInteractorProvider != null;
    this.identityInteractorProvider = identityInteractorProvider;
  }

  @Override
  public AnalyticsInteractor get() {
    // Java evaluates arguments left to right, so the AnalyticsApi is obtained before the
    // IdentityInteractor; a null result from the module throws instead of being returned.
    return Preconditions.checkNotNull(
        module.provideAnalyticsInteractor(
            analyticsApiProvider.get(), identityInteractorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AnalyticsInteractor> create(
      SdkModule module,
      Provider<AnalyticsApi> analyticsApiProvider,
      Provider<IdentityInteractor> identityInteractorProvider) {
    return new SdkModule_ProvideAnalyticsInteractorFactory(
        module, analyticsApiProvider, identityInteractorProvider);
  }
}
