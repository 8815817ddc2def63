/*
 * Adapts SdkModule's AnalyticsApi provider method to the Factory interface so a dependency graph
 * can ask for an AnalyticsApi; the Context is fetched from its provider only when get() runs, not
 * when the factory is built.
 */
package com.ixsafen.android.sdk.capture.common.di;

import android.content.Context;

import com.ixsafen.analytics.api.AnalyticsApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds a new AnalyticsApi from the module and the current Context on each get(). Nothing is
 * cached unless DoubleCheck.provider wraps it.
 */
public final class SdkModule_ProvideAnalyticsApiFactory implements Factory<AnalyticsApi> {
  private final SdkModule module;
  private final Provider<Context> contextProvider;

  public SdkModule_ProvideAnalyticsApiFactory(
      SdkModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public AnalyticsApi get() {
    // Throws NullPointerException with this message if the module returns null, so callers never
    // receive a null AnalyticsApi from this factory.
    return Preconditions.checkNotNull(
        module.provideAnalyticsApi(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AnalyticsApi> create(
      SdkModule module, Provider<Context> contextProvider) {
    return new SdkModule_ProvideAnalyticsApiFactory(module, contextProvider);
  }
}
