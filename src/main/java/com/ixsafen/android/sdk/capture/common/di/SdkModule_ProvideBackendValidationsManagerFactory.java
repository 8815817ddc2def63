/*
 * Wires SdkModule.provideBackendValidationsManager into the Factory contract, feeding it the
 * NativeDetector from the stored provider each time get() runs.
 */
package com.ixsafen.android.sdk.capture.common.di;

import com.ixsafen.android.sdk.capture.native_detector.NativeDetector;
import com.ixsafen.android.sdk.capture.validation.BackendValidationsManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SdkModule_ProvideBackendValidationsManagerFactory
    implements Factory<BackendValidationsManager> {
  private final SdkModule module;
  private final Provider<NativeDetector> nativeDetectorProvider;

  public SdkModule_ProvideBackendValidationsManagerFactory(
      SdkModule module, Provider<NativeDetector> nativeDetectorProvider) {
    assert module != null;
    this.module = module;
    assert nativeDetectorProvider != null;
    this.nativeDetectorProvider = nativeDetectorProvider;
  }

  @Override
  public BackendValidationsManager get() {
    // The NativeDetector provider is queried on every call, so whether managers share a detector
    // depends on how that provider is scoped; a null manager from the module throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideBackendValidationsManager(nativeDetectorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<BackendValidationsManager> create(
      SdkModule module, Provider<NativeDetector> nativeDetectorProvider) {
    return new SdkModule_ProvideBackendValidationsManagerFactory(module, nativeDetectorProvider);
  }
}
