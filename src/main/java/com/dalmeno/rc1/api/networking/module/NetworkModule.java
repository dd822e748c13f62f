/*
 * Supplies, for dependency injection, a cached HTTP client wrapped in Retrofit, then the Nominatim
 * service interface built from it, then the wrapper around that service. Each provider takes the
 * previous one's result, and @Singleton keeps one of each per component.
 */
package com.dalmeno.rc1.api.networking.module;

import android.content.Context;
import android.os.Build;

import com.dalmeno.rc1.api.networking.NetworkNominatim;
import com.dalmeno.rc1.api.service.NominatimService;

import java.io.File;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Provides the Retrofit client for one base URL, with an HTTP cache in the given folder.
 */
@Module
public class NetworkModule {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the most the HTTP cache may hold on disk.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private final File cacheFile;
    private final String baseUrl;

    public NetworkModule(File cacheFile, String baseUrl, Context context) {
        this.cacheFile = cacheFile;
        this.baseUrl = baseUrl;
    }

    @Provides
    @Singleton
    Retrofit providerCall() {
        // The interceptor rebuilds each request with the User-Agent header set, replacing any
        // value already there, and includes the device's Android release.
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(new Cache(cacheFile, CACHE_SIZE))
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", "dalmeno-client/1.9.10 android/" + Build.VERSION.RELEASE)
                        .build()))
                .build();
        // Retrofit rejects a base URL whose path does not end in a slash; the Gson converter
        // parses bodies, and the RxJava 2 adapter lets service methods return observables.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @Provides
    @Singleton
    NominatimService providesNominatimService(Retrofit retrofit) {
        return retrofit.create(NominatimService.class);
    }

    @Provides
    @Singleton
    NetworkNominatim providesNetworkNominatim(NominatimService service) {
        return new NetworkNominatim(service);
    }
}
