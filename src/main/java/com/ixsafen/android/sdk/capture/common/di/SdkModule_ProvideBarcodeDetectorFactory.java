/*
 * Produces a BarcodeDetector by passing the ImageUtils from its provider to
 * SdkModule.provideBarcodeDetector whenever get() is called.
 */
package com.ixsafen.android.sdk.capture.common.di;

import com.ixsafen.android.sdk.capture.barcode.BarcodeDetector;
import com.ixsafen.android.sdk.capture.utils.ImageUtils;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SdkModule_ProvideBarcodeDetectorFactory implements Factory<BarcodeDetector> {
  private final SdkModule module;
  private final Provider<ImageUtils> imageUtilsProvider;

  public SdkModule_ProvideBarcodeDetectorFactory(
      SdkModule module, Provider<ImageUtils> imageUtilsProvider) {
    assert module != null;
    this.module = module;
    assert imageUtilsProvider != null;
    this.imageUtilsProvider = imageUtilsProvider;
  }

  @Override
  public BarcodeDetector get() {
    // ImageUtils is resolved here rather than in the constructor, so building the factory resolves
    // nothing; a null detector from the module is rejected with NullPointerException.
    return Preconditions.checkNotNull(
        module.provideBarcodeDetector(imageUtilsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Same as calling the constructor, but returned as the Factory interface type.
   */
  public static Factory<BarcodeDetector> create(
      SdkModule module, Provider<ImageUtils> imageUtilsProvider) {
    return new SdkModule_ProvideBarcodeDetectorFactory(module, imageUtilsProvider);
  }
}
