package com.ixsafen.di.internal;

import com.ixsafen.di.MembersInjector;

public final class MembersInjectors {

    @SuppressWarnings("unchecked")
    public static <T> MembersInjector<T> noOpMembersInjector() {
        return (MembersInjector<T>) NoOpMembersInjector.INSTANCE;
    }

    /**
     * An enum singleton, so one shared instance serves every T. It injects nothing but still
     * rejects null.
     */
    private enum NoOpMembersInjector implements MembersInjector<Object> {
        INSTANCE;

        @Override
        public void injectMembers(Object instance) {
            Preconditions.checkNotNull(instance);
        }
    }

}
