/*
 * Serves both as the entry point for place lookups and as the sink for their results. Each request
 * builds a new NominatimPresenter around the injected networkNominatim and passes this object to
 * it. The presenter's results then come back through the overridden methods and are relayed to the
 * single registered OnResultNominatim. init must run before any request, because it builds the
 * dependency graph and then fills networkNominatim.
 */
package com.dalmeno.rc1.bean;

import android.util.Log;

import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.error.NetworkError;
import com.dalmeno.rc1.api.presenter.NominatimPresenter;
import com.dalmeno.rc1.bean.core.NominatimBean;
import com.dalmeno.rc1.models.SearchListObject;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class NominatimBeanPresenter extends NominatimBean {
    private OnResultNominatim onResultNominatim;
    private SearchListObject slo;

    @Override
    public void init() {
        // super.init must come first, because it creates the deps that getDeps returns; before
        // that, getDeps gives null and inject cannot be reached.
        super.init();
        getDeps().inject(this);
    }

    public void setOnResultNominatim(OnResultNominatim onResultNominatim) {
        this.onResultNominatim = onResultNominatim;
    }

    public void getCities(String q, String countryCodes, String language, String viewBox) {
        NominatimPresenter presenter = new NominatimPresenter(networkNominatim, this);
        presenter.getCities(q, countryCodes, language, viewBox);
    }

    public void reverse(SearchListObject slo, String lat, String lon) {
        // The object is kept so onSuccessReverse can return it with the result. A second reverse
        // call made before the first one answers overwrites it, so both results are paired with
        // the latest object.
        this.slo = slo;
        NominatimPresenter presenter = new NominatimPresenter(networkNominatim, this);
        presenter.reverse("json", lat, lon, null);
    }

    @Override
    public void onSuccess(List<PlaceResponse> response) {
        if (onResultNominatim != null) {
            onResultNominatim.onSuccessResult(response);
        }
    }

    @Override
    public void onSuccessReverse(PlaceResponse response) {
        // A result that arrives with no listener set, or before any reverse call has stored slo,
        // is dropped silently.
        if (onResultNominatim != null && slo != null) {
            onResultNominatim.onSuccessReverse(response, slo);
        }
    }

    @Override
    public void onFailure(NetworkError error) {
        // The error is logged even when no listener is registered.
        Log.e("DALMENO", "onFailure: " + error.getMessage());
        if (onResultNominatim != null) {
            onResultNominatim.onFaillureResult(error);
        }
    }
}
