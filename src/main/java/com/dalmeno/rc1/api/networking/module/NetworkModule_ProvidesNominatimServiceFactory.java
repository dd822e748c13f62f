/*
 * Produces the NominatimService that NetworkModule_ProvidesNetworkNominatimFactory asks for. get
 * fetches a Retrofit from its provider and hands it to NetworkModule.providesNominatimService.
 */
package com.dalmeno.rc1.api.networking.module;

import com.dalmeno.rc1.api.service.NominatimService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvidesNominatimServiceFactory
        implements Factory<NominatimService> {
    private final NetworkModule module;
    private final Provider<Retrofit> retrofitProvider;

    public NetworkModule_ProvidesNominatimServiceFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
        this.module = module;
        this.retrofitProvider = retrofitProvider;
    }

    /**
     * A null from the module is rejected with a NullPointerException, and Retrofit is requested
     * anew on each call, so reuse depends on that provider.
     */
    @Override
    public NominatimService get() {
        return Preconditions.checkNotNull(module.providesNominatimService(retrofitProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NominatimService> create(NetworkModule module, Provider<Retrofit> retrofitProvider) {
        return new NetworkModule_ProvidesNominatimServiceFactory(module, retrofitProvider);
    }
}
