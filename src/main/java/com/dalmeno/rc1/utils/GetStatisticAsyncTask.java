/*
 * Fetches road statistics off the UI thread and hands a map keyed by statistic type to a handler.
 * With a token and a centre it loads the general set: worldwide, then the country found by reverse
 * geocoding the centre, then the area, then the user's own. Given the area type, it loads only
 * that one statistic. Failed requests are left out of the map rather than reported.
 */
package com.dalmeno.rc1.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Geocode;
import com.dalmeno.domain.Statistic;
import com.dalmeno.domain.Token;
import com.dalmeno.rc1.activity.MainActivity;
import com.dalmeno.rc1.interfaces.GetStatisticHandling;
import com.dalmeno.web.Response;
import com.dalmeno.web.dao.StatisticWdao;
import com.vividsolutions.jts.geom.Envelope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.model.LatLong;

/**
 * Loads road statistics: worldwide, for the country at the map's centre, for the map's area and, with a token, the
 * user's own; or one statistic of the given type and area. Each goes to the handler under its type.
 */
public class GetStatisticAsyncTask extends AsyncTask<Void, Void, Map<Integer, Statistic>> {
    private final Activity activity;
    private final GetStatisticHandling handler;
    private final Token token;
    private final Envelope envelope;
    private final int zoom;
    private final LatLong centre;
    /**
     * Chooses the path in doInBackground and is handed back to the handler, so it can tell which
     * request this was.
     */
    private final int type;
    /**
     * Stays null when there is no centre or the reverse lookup fails.
     */
    private String countryName;

    public GetStatisticAsyncTask(Activity activity, GetStatisticHandling handler, Token token, Envelope envelope, int zoom, LatLong centre) {
        this(activity, handler, token, envelope, zoom, centre, AppConstants.STATISTIC_GENERAL_FLAG);
    }

    public GetStatisticAsyncTask(Activity activity, GetStatisticHandling handler, int type, Envelope envelope, int zoom) {
        // With no token and no centre, the country and personal steps are skipped for any type.
        this(activity, handler, null, envelope, zoom, null, type);
    }

    private GetStatisticAsyncTask(Activity activity, GetStatisticHandling handler, Token token, Envelope envelope, int zoom,
                                  LatLong centre, int type) {
        this.activity = activity;
        this.handler = handler;
        this.token = token;
        this.envelope = envelope;
        this.zoom = zoom;
        this.centre = centre;
        this.type = type;
    }

    @Override
    protected Map<Integer, Statistic> doInBackground(Void... params) {
        Map<Integer, Statistic> statistics = new HashMap<>();
        try {
            // The area type returns early: the map is {AREA_FLAG: statistic}, or empty if that
            // request failed.
            if (type == AppConstants.STATISTIC_AREA_FLAG) {
                put(statistics, type, new StatisticWdao(new Statistic()).statistic(zoom, envelope));
                return statistics;
            }
            put(statistics, AppConstants.STATISTIC_GENERAL_FLAG, new StatisticWdao(new Statistic()).statistic());
            if (centre != null) {
                Response<List<Geocode>> country = Geocode.web(Geocode.NOMINATIM).reverse(centre.longitude, centre.latitude, 1);
                // The country is requested only if the lookup answered OK with at least one
                // result; the first result's ISO2 code is used.
                if (country.getStatusCode() == Response.OK && !country.toDomain().isEmpty()) {
                    String iso2 = country.toDomain().get(0).getIso2();
                    // The activity must be a MainActivity whenever a centre is given; otherwise
                    // the cast throws and the catch below ends loading.
                    countryName = ((MainActivity) activity).getReadableName(iso2);
                    put(statistics, AppConstants.STATISTIC_COUNTRY_FLAG, new StatisticWdao(new Statistic()).statistic(iso2));
                }
            }
            if (envelope != null)
                put(statistics, AppConstants.STATISTIC_AREA_FLAG, new StatisticWdao(new Statistic()).statistic(zoom, envelope));
            if (token != null)
                put(statistics, AppConstants.STATISTIC_MY_FLAG, new StatisticWdao(new Statistic()).personalStatistic(token));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return statistics;
    }

    /**
     * A non-OK response just leaves its key absent, so the handler must check which types are
     * present.
     */
    private static void put(Map<Integer, Statistic> statistics, int type, Response<Statistic> response) {
        if (response.getStatusCode() == Response.OK)
            statistics.put(type, response.toDomain());
    }

    @Override
    protected void onPostExecute(Map<Integer, Statistic> statistics) {
        // Runs on the UI thread; the map may be empty but is never null.
        handler.getStatisticHandling(statistics, type, countryName);
    }
}
