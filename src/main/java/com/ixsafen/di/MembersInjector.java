package com.ixsafen.di;

/**
 * Fills the fields of an already built instance of T.
 */
public interface MembersInjector<T> {
    void injectMembers(T instance);
}
