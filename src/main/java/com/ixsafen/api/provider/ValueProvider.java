package com.ixsafen.api.provider;

/**
 * Supplies a value on demand through get().
 */
public interface ValueProvider<T> {
    T get();
}
