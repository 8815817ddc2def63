package com.ixsafen.di.internal;

import com.ixsafen.api.provider.ValueProvider;

/**
 * Caches the first value from the wrapped provider and hands back that same value on every later
 * call, from any thread.
 */
public final class DoubleCheck<T> implements ValueProvider<T> {
    /**
     * A private sentinel, so a delegate result of any object, null included, still counts as
     * cached.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile ValueProvider<T> delegate;

    private DoubleCheck(ValueProvider<T> delegate) {
        assert delegate != null;
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    public static <T> ValueProvider<T> scope(ValueProvider<T> delegate) {
        Preconditions.checkNotNull(delegate);
        // An existing DoubleCheck already caches, so wrapping it again would only add a second
        // lock.
        if (delegate instanceof DoubleCheck) {
            return delegate;
        }
        return new DoubleCheck<>(delegate);
    }

    @Override
    public T get() {
        // double-checked locking
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    // The monitor is reentrant, so the delegate may call back into this get() on
                    // the same thread.
                    result = delegate.get();

                    Object currentInstance = instance;
                    // a recursive call may already have stored a different instance
                    if (currentInstance != UNINITIALIZED && currentInstance != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning "
                                + "different results: " + currentInstance + " & " + result);
                    }

                    instance = result;

                    // Null out the reference to the provider; it is no longer needed.
                    delegate = null;

                }
            }
        }
        return (T) result;
    }
}
