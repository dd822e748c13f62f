/*
 * Declares the singleton-scoped Dagger component, backed by NetworkModule, that gives
 * NominatimBeanPresenter its network dependencies through inject.
 */
package com.dalmeno.rc1.api.deps;

import com.dalmeno.rc1.api.networking.module.NetworkModule;
import com.dalmeno.rc1.bean.NominatimBeanPresenter;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {NetworkModule.class})
public interface NominatimDeps {

    void inject(NominatimBeanPresenter nominatimBeanPresenter);
}
