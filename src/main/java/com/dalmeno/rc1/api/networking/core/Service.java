package com.dalmeno.rc1.api.networking.core;

import com.dalmeno.rc1.api.networking.error.NetworkError;

/**
 * Base of the network services: holds the Retrofit service they call.
 */
public abstract class Service<S> {
    protected S networkService;

    public Service(S networkService) {
        this.networkService = networkService;
    }

    public interface Callback<T> {
        void onSuccess(T response);

        void onError(NetworkError error);
    }
}
