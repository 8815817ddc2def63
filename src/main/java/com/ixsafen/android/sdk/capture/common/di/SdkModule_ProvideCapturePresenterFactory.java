/*
 * Assembles a CapturePresenter from six collaborators, each kept behind its own Provider, by
 * calling SdkModule.provideCapturePresenter. The constructor only stores the module and the
 * providers; every get() resolves all six again in a fixed order and passes them positionally to
 * the module method. Whether any collaborator is reused between presenters depends on how its
 * provider is scoped.
 */
package com.ixsafen.android.sdk.capture.common.di;

import com.ixsafen.android.sdk.capture.analytics.AnalyticsInteractor;
import com.ixsafen.android.sdk.capture.barcode.BarcodeDetector;
import com.ixsafen.android.sdk.capture.common.preferences.PreferencesManager;
import com.ixsafen.android.sdk.capture.native_detector.NativeDetector;
import com.ixsafen.android.sdk.capture.ui.camera.CapturePresenter;
import com.ixsafen.android.sdk.capture.ui.camera.liveness.LivenessInteractor;
import com.ixsafen.android.sdk.capture.validation.BackendValidationsManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SdkModule_ProvideCapturePresenterFactory implements Factory<CapturePresenter> {
  /**
   * One provider per presenter collaborator; all are final and set once, so a given factory
   * instance always draws from the same providers.
   */
  private final SdkModule module;
  private final Provider<NativeDetector> nativeDetectorProvider;
  private final Provider<BarcodeDetector> barcodeDetectorProvider;
  private final Provider<AnalyticsInteractor> analyticsInteractorProvider;
  private final Provider<LivenessInteractor> livenessInteractorProvider;
  private final Provider<PreferencesManager> preferencesManagerProvider;
  private final Provider<BackendValidationsManager> backendValidationsManagerProvider;

  public SdkModule_ProvideCapturePresenterFactory(
      SdkModule module,
      Provider<NativeDetector> nativeDetectorProvider,
      Provider<BarcodeDetector> barcodeDetectorProvider,
      Provider<AnalyticsInteractor> analyticsInteractorProvider,
      Provider<LivenessInteractor> livenessInteractorProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<BackendValidationsManager> backendValidationsManagerProvider) {
    // These null checks depend on Java assertions being enabled; with them off, a null provider is
    // kept and fails with NullPointerException only when get() reaches it.
    assert module != null;
    this.module = module;
    assert nativeDetectorProvider != null;
    this.nativeDetectorProvider = nativeDetectorProvider;
    assert barcodeDetectorProvider != null;
    this.barcodeDetectorProvider = barcodeDetectorProvider;
    assert analyticsInteractorProvider != null;
    this.analyticsInteractorProvider = analyticsInteractorProvider;
    assert livenessInteractorProvider != null;
    this.livenessInteractorProvider = livenessInteractorProvider;
    assert preferencesManagerProvider != null;
    this.preferencesManagerProvider = preferencesManagerProvider;
    assert backendValidationsManagerProvider != null;
    this.backendValidationsManagerProvider = backendValidationsManagerProvider;
  }

  @Override
  public CapturePresenter get() {
    // Java evaluates the six provider calls left to right before provideCapturePresenter runs, so
    // NativeDetector is resolved first and BackendValidationsManager last; if one provider throws,
    // the ones after it are never called and no presenter is built. A null presenter returned by
    // the module throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideCapturePresenter(
            nativeDetectorProvider.get(),
            barcodeDetectorProvider.get(),
            analyticsInteractorProvider.get(),
            livenessInteractorProvider.get(),
            preferencesManagerProvider.get(),
            backendValidationsManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static counterpart to the constructor, taking the same seven arguments in the same order.
   */
  public static Factory<CapturePresenter> create(
      SdkModule module,
      Provider<NativeDetector> nativeDetectorProvider,
      Provider<BarcodeDetector> barcodeDetectorProvider,
      Provider<AnalyticsInteractor> analyticsInteractorProvider,
      Provider<LivenessInteractor> livenessInteractorProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<BackendValidationsManager> backendValidationsManagerProvider) {
    return new SdkModule_ProvideCapturePresenterFactory(
        module,
        nativeDetectorProvider,
        barcodeDetectorProvider,
        analyticsInteractorProvider,
        livenessInteractorProvider,
        preferencesManagerProvider,
        backendValidationsManagerProvider);
  }
}
