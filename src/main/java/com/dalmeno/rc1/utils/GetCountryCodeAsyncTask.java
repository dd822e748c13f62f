/*
 * Reverse-geocodes the given LatLong through the Nominatim Geocode web client in the background
 * and passes the ISO2 country code of the first result to the listener. An empty string reaches
 * the listener when the status is not 200 or no result comes back.
 */
package com.dalmeno.rc1.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.dalmeno.domain.Geocode;
import com.dalmeno.rc1.interfaces.LoadCountriesListener;
import com.dalmeno.web.Response;

import java.net.HttpURLConnection;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class GetCountryCodeAsyncTask extends AsyncTask<Void,Void,String>{
    private LoadCountriesListener activity;
    private LatLong location;

    public GetCountryCodeAsyncTask(LoadCountriesListener activity, LatLong location) {
        this.activity = activity;
        this.location=location;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String countryCode="";

        // Longitude is passed before latitude.
        Response searchResponse = Geocode.web(Geocode.NOMINATIM).reverse(location.longitude, location.latitude, 1);
        Log.e("doInBackground", "searchResponse: " + searchResponse.getStatusCode());
        if(searchResponse.getStatusCode()==HttpURLConnection.HTTP_OK)
        {
            List<Geocode> geocodes = (List<Geocode>) searchResponse.toDomain();
            // With results such as [PT, ES] the code is PT; with no results it stays "".
            countryCode = geocodes.isEmpty() ? "" : geocodes.get(0).getIso2();
            Log.e("doInBackground", "CountryCode: " + countryCode);
        }
        return countryCode;
    }

    @Override
    protected void onPostExecute(String countryCode) {
        activity.onGetCountryCode(countryCode);
    }
}
