/*
 * On each get call, pulls a NominatimService from the injected provider and then passes it to
 * NetworkModule.providesNetworkNominatim. Nothing is stored here, so whether callers share one
 * instance depends on the provider and on whoever holds this factory.
 */
package com.dalmeno.rc1.api.networking.module;

import com.dalmeno.rc1.api.networking.NetworkNominatim;
import com.dalmeno.rc1.api.service.NominatimService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory providing NetworkNominatim from the NetworkModule
 */
public final class NetworkModule_ProvidesNetworkNominatimFactory
        implements Factory<NetworkNominatim> {
    private final NetworkModule module;
    private final Provider<NominatimService> serviceProvider;

    public NetworkModule_ProvidesNetworkNominatimFactory(NetworkModule module,
                                                        Provider<NominatimService> serviceProvider) {
        this.module = module;
        this.serviceProvider = serviceProvider;
    }

    /**
     * A null from the module becomes a NullPointerException carrying the message below, so
     * consumers never receive a null NetworkNominatim from this method.
     */
    @Override
    public NetworkNominatim get() {
        return Preconditions.checkNotNull(
                module.providesNetworkNominatim(serviceProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NetworkNominatim> create(
            NetworkModule module, Provider<NominatimService> serviceProvider) {
        return new NetworkModule_ProvidesNetworkNominatimFactory(module, serviceProvider);
    }
}
