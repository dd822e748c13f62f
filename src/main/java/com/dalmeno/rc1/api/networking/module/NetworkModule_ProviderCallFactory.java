/*
 * Supplies the Retrofit instance by calling NetworkModule.providerCall on every get, with no
 * caching here. get rejects a null result, while proxyProviderCall returns whatever the module
 * gives, null included.
 */
package com.dalmeno.rc1.api.networking.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class NetworkModule_ProviderCallFactory
        implements Factory<Retrofit> {
    private final NetworkModule module;

    public NetworkModule_ProviderCallFactory(NetworkModule module) {
        this.module = module;
    }

    @Override
    public Retrofit get() {
        return Preconditions.checkNotNull(
                module.providerCall(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<Retrofit> create(NetworkModule module) {
        return new NetworkModule_ProviderCallFactory(module);
    }

    public static Retrofit proxyProviderCall(NetworkModule instance) {
        return instance.providerCall();
    }
}
