/*
 * Sends Nominatim place lookups to the NetworkNominatim service and passes each outcome to the
 * BaseView: city searches go to onSuccess, reverse lookups go to onSuccessReverse, and errors go
 * to onFailure. The handle returned by each request is added to compositeDisposable. stop() is
 * called after the view has been notified.
 */
package com.dalmeno.rc1.api.presenter;

import com.dalmeno.rc1.api.core.BaseView;
import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.NetworkNominatim;
import com.dalmeno.rc1.api.networking.core.Service;
import com.dalmeno.rc1.api.networking.error.NetworkError;
import com.dalmeno.rc1.api.presenter.core.Presenter;

import java.util.List;

/**
 * The Presenter for nominatim
 */

public class NominatimPresenter extends Presenter<NetworkNominatim, List<PlaceResponse>> {

    public NominatimPresenter(NetworkNominatim service, BaseView<List<PlaceResponse>> baseView) {
        super(service, baseView);
    }

    public void getCities(String q, String countrycodes,
                                 String language, String viewbox) {
        // Asks the service for JSON with the fixed value 1 as the third argument, and passes
        // countrycodes, language and viewbox through unchanged.
        compositeDisposable.add(service.getCities(q, "json", 1,
                countrycodes, language, viewbox, new Service.Callback<List<PlaceResponse>>() {
            @Override
            public void onSuccess(List<PlaceResponse> response) {
                baseView.onSuccess(response);
                stop();
            }

            @Override
            public void onError(NetworkError error) {
                baseView.onFailure(error);
                stop();
            }

        }));
    }

    public void reverse(String format, String lat, String lon, String language) {
        // The format argument sent to the service is the fixed "json". Latitude and longitude
        // travel as strings.
        compositeDisposable.add(service.reverse("json", lat, lon, language, new Service.Callback<PlaceResponse>() {
            @Override
            public void onSuccess(PlaceResponse response) {
                baseView.onSuccessReverse(response);
                stop();
            }

            @Override
            public void onError(NetworkError error) {
                baseView.onFailure(error);
                stop();
            }
        }));
    }
}
