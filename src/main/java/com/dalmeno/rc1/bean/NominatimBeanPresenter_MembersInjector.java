/*
 * Sets the public networkNominatim field of a NominatimBeanPresenter from a Provider; it is the
 * only member this injector touches.
 */
package com.dalmeno.rc1.bean;

import com.dalmeno.rc1.api.networking.NetworkNominatim;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NominatimBeanPresenter_MembersInjector
        implements MembersInjector<NominatimBeanPresenter> {
    private final Provider<NetworkNominatim> networkNominatimProvider;

    public NominatimBeanPresenter_MembersInjector(
            Provider<NetworkNominatim> networkNominatimProvider) {
        this.networkNominatimProvider = networkNominatimProvider;
    }

    public static MembersInjector<NominatimBeanPresenter> create(
            Provider<NetworkNominatim> networkNominatimProvider) {
        return new NominatimBeanPresenter_MembersInjector(networkNominatimProvider);
    }

    @Override
    public void injectMembers(NominatimBeanPresenter instance) {
        // A null target fails at once with its own message, before the provider is consulted.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each injection asks the provider again, so whether different presenters share one
        // NetworkNominatim is decided by the provider.
        instance.networkNominatim = networkNominatimProvider.get();
    }
}
