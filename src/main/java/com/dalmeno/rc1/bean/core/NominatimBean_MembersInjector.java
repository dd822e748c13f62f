/*
 * Sets networkNominatim on a NominatimBean, or on any subclass of it, from the supplied Provider.
 */
package com.dalmeno.rc1.bean.core;

import com.dalmeno.rc1.api.networking.NetworkNominatim;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NominatimBean_MembersInjector implements MembersInjector<NominatimBean> {
    private final Provider<NetworkNominatim> networkNominatimProvider;

    public NominatimBean_MembersInjector(Provider<NetworkNominatim> networkNominatimProvider) {
        this.networkNominatimProvider = networkNominatimProvider;
    }

    public static MembersInjector<NominatimBean> create(
            Provider<NetworkNominatim> networkNominatimProvider) {
        return new NominatimBean_MembersInjector(networkNominatimProvider);
    }

    @Override
    public void injectMembers(NominatimBean instance) {
        // A null target fails at once with a descriptive NullPointerException, before the provider
        // is asked for anything.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is consulted on every injection, so this injector itself never shares or
        // caches an instance.
        instance.networkNominatim = networkNominatimProvider.get();
    }
}
