/*
 * Adapts the RxJava Observables of NominatimService into plain callback calls. Each method
 * subscribes the request on the RxJava io scheduler and delivers results on the Android main
 * thread. Every emitted value goes to callback.onSuccess, and any Throwable is wrapped in a
 * NetworkError for callback.onError. The returned Disposable is the caller's handle for cancelling
 * a request still in flight.
 */
package com.dalmeno.rc1.api.networking;

import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.core.Service;
import com.dalmeno.rc1.api.networking.error.NetworkError;
import com.dalmeno.rc1.api.service.NominatimService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Network Nominatim class
 */

public class NetworkNominatim extends Service<NominatimService> {

    public NetworkNominatim(NominatimService service) {
        super(service);
    }

    /**
     * The search arguments pass through to the service unchanged, and callback methods run on the
     * main thread, where Android UI work is allowed.
     */
    public Disposable getCities(String q, String format, int addressdetails, String countrycodes, String language, String viewbox, final Callback<List<PlaceResponse>> callback) {
        return networkService.getCities(q, format, addressdetails, countrycodes, language, viewbox)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<PlaceResponse>>() {
            @Override
            public void onNext(List<PlaceResponse> value) {
                callback.onSuccess(value);
            }

            // Every failure reaches the callback only as a NetworkError built from the raw
            // Throwable, and after onError the observer receives nothing further.
            @Override
            public void onError(Throwable e) {
                callback.onError(new NetworkError(e));
            }

            // Completion is ignored, so a stream that completes without emitting a value never
            // invokes the callback at all.
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Uses the same pipeline as getCities but for a single place; lat and lon stay strings, so
     * this code applies no numeric formatting.
     */
    public Disposable reverse(String format, String lat, String lon, String language, final Callback<PlaceResponse> callback) {
        return networkService.reverse(format, lat, lon, language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<PlaceResponse>() {
                    @Override
                    public void onNext(PlaceResponse value) {
                        callback.onSuccess(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(new NetworkError(e));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
