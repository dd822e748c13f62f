/*
 * Asks RouteWdao for routes through the points, using the vehicle, weighting, heading and default
 * locale, and keeps the first route. The route, or null, goes to the handler on the UI thread.
 * onPreExecute sets the application's route-search flag, and onPostExecute clears it.
 * onPostExecute also reports the time since the task was built, together with the connection type.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Route;
import com.dalmeno.gh.web.dao.RouteWdao;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.GetRouteHandling;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;
import java.util.Locale;

/**
 * Builds a route through the points, on the device when offline, else on the route server, and hands it on
 * (null when none could be built).
 */
public class GetRouteAssyncTask extends AsyncTask<Void, Void, Route> {
    private static final int HEADING_PENALTY = 300;

    private final DalmenoApplication application;
    private final GetRouteHandling handler;
    private final String vehicle;
    private final String weighting;
    private final double heading;
    private final List<Coordinate> points;
    private final Context context;
    /**
     * Set when the task is built, not when it starts, so the reported time includes any wait in
     * the executor queue.
     */
    private final long timestamp = System.currentTimeMillis();

    public GetRouteAssyncTask(DalmenoApplication application, GetRouteHandling handler, String vehicle, String weighting,
                              double heading, List<Coordinate> points, Context context) {
        this.application = application;
        this.handler = handler;
        this.vehicle = vehicle;
        this.weighting = weighting;
        this.heading = heading;
        this.points = points;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work. The matching reset happens in
        // onPostExecute.
        application.setIsSearchingRoute(true);
    }

    @Override
    protected Route doInBackground(Void... params) {
        try {
            // The points go in list order as an array. The locale string looks like en_US.
            List<Route> routes = new RouteWdao(new Route()).load(Locale.getDefault().toString(), true, false, 0, vehicle, weighting,
                    heading, HEADING_PENALTY, points.toArray(new Coordinate[points.size()])).toDomain();
            // A null or empty result and a failure all become null, so the handler has one
            // no-route case.
            return routes == null || routes.isEmpty() ? null : routes.get(0);
        } catch (Throwable e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Route route) {
        application.setIsSearchingRoute(false);
        // The elapsed time is in milliseconds, measured up to the moment the result arrives on the
        // UI thread.
        DalmenoApplication.timing(GA.ROUTE_CATEGORY, "Search", System.currentTimeMillis() - timestamp, AppService.connectionType(context));
        handler.getRouteHandling(route);
    }
}
