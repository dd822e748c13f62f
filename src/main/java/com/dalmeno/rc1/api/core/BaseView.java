/*
 * Callback contract for a request: a typed success result, a separate PlaceResponse success path,
 * or a network error.
 */
package com.dalmeno.rc1.api.core;

import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.error.NetworkError;

public interface BaseView<T> {
    void onSuccess(T response);

    void onSuccessReverse(PlaceResponse response);

    void onFailure(NetworkError error);
}
