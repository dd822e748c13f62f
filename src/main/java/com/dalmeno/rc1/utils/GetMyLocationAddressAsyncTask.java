/*
 * Reverse-geocodes one Location off the UI thread. It reports the geocodes and the HTTP status to
 * a GetReverseGeoCodeHandling callback. The optional SearchListObject is marked as loading from
 * construction until onPostExecute clears the flag, and it is passed back to the callback. Only
 * the first Location given to execute is used.
 */
package com.dalmeno.rc1.utils;

import android.location.Location;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Geocode;
import com.dalmeno.rc1.interfaces.GetReverseGeoCodeHandling;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.web.Response;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

/**
 * AsyncTask for receiving address of current location.
 **/
public class GetMyLocationAddressAsyncTask extends AsyncTask<Location, Void, List<Geocode>> {
    /**
     * statusCode stays 0 unless the response is 200 OK, so the callback sees 0 for any other
     * status or an exception.
     */
    private int statusCode = 0, zoom;
    private GetReverseGeoCodeHandling callingObject;
    private Locale locale;
    private SearchListObject slo;

    public GetMyLocationAddressAsyncTask(SearchListObject slo, GetReverseGeoCodeHandling callingObject, int zoom, Locale locale) {
        this.callingObject = callingObject;
        this.zoom = zoom;
        this.slo = slo;
        this.locale = locale;
        if (slo != null)
            slo.setLoading(true);
    }

    @Override
    protected List<Geocode> doInBackground(Location... locations) {
        try {
            // Longitude is passed before latitude.
            Response r = Geocode.web().reverse(locations[0].getLongitude(), locations[0].getLatitude(), locale, zoom);
            if (r.getStatusCode() == HttpURLConnection.HTTP_OK) {
                statusCode = HttpURLConnection.HTTP_OK;
                return (List<Geocode>) r.toDomain();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // Returns null for a non-OK response or an exception, so the callback must accept null
        // geocodes.
        return null;
    }

    @Override
    protected void onPostExecute(List<Geocode> geocodes) {
        if (slo != null)
            slo.setLoading(false);
        callingObject.getReverseGeoCodeHandle(slo, geocodes, statusCode);
    }
}
