package com.ixsafen.di.internal;

import com.ixsafen.api.provider.ValueProvider;

/**
 * Factory that can provide instances.
 *
 * @param <T> The type to be supplied
 */
public interface Factory<T> extends ValueProvider<T> {
    // no methods (just a marker for factories)
}
