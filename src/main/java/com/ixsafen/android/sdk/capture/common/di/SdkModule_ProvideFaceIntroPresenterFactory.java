/*
 * Supplies a FaceIntroPresenter by passing the AnalyticsInteractor from its provider to
 * SdkModule.provideFaceIntroPresenter on every get(); construction only stores references.
 */
package com.ixsafen.android.sdk.capture.common.di;

import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor;
import com.ixsafen.android.sdk.capture.ui.FaceIntroPresenter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SdkModule_ProvideFaceIntroPresenterFactory
    implements Factory<FaceIntroPresenter> {
  private final SdkModule module;
  private final Provider<AnalyticsInteractor> analyticsInteractorProvider;

  public SdkModule_ProvideFaceIntroPresenterFactory(
      SdkModule module, Provider<AnalyticsInteractor> analyticsInteractorProvider) {
    // With assertions disabled these checks are skipped, so a null argument is stored and fails
    // with NullPointerException at the first get().
    assert module != null;
    this.module = module;
    assert analyticsInteractorProvider != null;
    this.analyticsInteractorProvider = analyticsInteractorProvider;
  }

  @Override
  public FaceIntroPresenter get() {
    // A null presenter from the module is rejected with a NullPointerException carrying this
    // message.
    return Preconditions.checkNotNull(
        module.provideFaceIntroPresenter(analyticsInteractorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FaceIntroPresenter> create(
      SdkModule module, Provider<AnalyticsInteractor> analyticsInteractorProvider) {
    return new SdkModule_ProvideFaceIntroPresenterFactory(module, analyticsInteractorProvider);
  }
}
