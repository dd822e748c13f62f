/*
 * Dagger component implementation that builds a Retrofit instance, a NominatimService from it and
 * a NetworkNominatim from that service, each through NetworkModule, and injects the last into
 * NominatimBeanPresenter. The Builder must receive a NetworkModule before build, which wires all
 * providers once in initialize; inject then only fills a presenter's members.
 */
package com.dalmeno.rc1.api.deps;

import com.dalmeno.rc1.api.networking.NetworkNominatim;
import com.dalmeno.rc1.api.networking.module.NetworkModule;
import com.dalmeno.rc1.api.networking.module.NetworkModule_ProviderCallFactory;
import com.dalmeno.rc1.api.networking.module.NetworkModule_ProvidesNetworkNominatimFactory;
import com.dalmeno.rc1.api.networking.module.NetworkModule_ProvidesNominatimServiceFactory;
import com.dalmeno.rc1.api.service.NominatimService;
import com.dalmeno.rc1.bean.NominatimBeanPresenter;
import com.dalmeno.rc1.bean.NominatimBeanPresenter_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DaggerNominatimDeps implements NominatimDeps {
  private Provider<Retrofit> providerCallProvider;

  private Provider<NominatimService> providesNominatimServiceProvider;

  private Provider<NetworkNominatim> providesNetworkNominatimProvider;

  private MembersInjector<NominatimBeanPresenter> nominatimBeanPresenterMembersInjector;

  private DaggerNominatimDeps(Builder builder) {  
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  
    // Providers are created in dependency order because each factory takes the previous provider;
    // DoubleCheck makes each one compute its value once per component and reuse it.
    this.providerCallProvider = DoubleCheck.provider(NetworkModule_ProviderCallFactory.create(builder.networkModule));

    this.providesNominatimServiceProvider = DoubleCheck.provider(NetworkModule_ProvidesNominatimServiceFactory.create(builder.networkModule, providerCallProvider));

    this.providesNetworkNominatimProvider = DoubleCheck.provider(NetworkModule_ProvidesNetworkNominatimFactory.create(builder.networkModule, providesNominatimServiceProvider));

    // The members injector is not wrapped in DoubleCheck; it pulls from the NetworkNominatim
    // provider each time inject runs.
    this.nominatimBeanPresenterMembersInjector = NominatimBeanPresenter_MembersInjector.create(providesNetworkNominatimProvider);
  }

  @Override
  public void inject(NominatimBeanPresenter nominatimBeanPresenter) {  
    nominatimBeanPresenterMembersInjector.injectMembers(nominatimBeanPresenter);
  }

  public static final class Builder {
    private NetworkModule networkModule;
  
    private Builder() {  
    }
  
    public NominatimDeps build() {  
      // Building without a module fails here at once instead of leaving the providers without a
      // module.
      if (networkModule == null) {
        throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerNominatimDeps(this);
    }
  
    public Builder networkModule(NetworkModule networkModule) {  
      // A null module is rejected immediately by checkNotNull.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }
  }
}
