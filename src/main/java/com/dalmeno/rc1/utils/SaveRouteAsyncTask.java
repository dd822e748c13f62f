/*
 * Builds a RouteInfo from the route's vehicle, weighting, distance and time plus the ordered named
 * points. It names the route "first address - last address" and posts it in the background. The
 * handler learns on the UI thread whether the status was OK or CREATED.
 */
package com.dalmeno.rc1.utils;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Route;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.rc1.interfaces.GetRouteHandling;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.web.Response;

import java.util.List;

/**
 * Saves a built route with its named points on the server, as one of the signed-in user's routes.
 */
public class SaveRouteAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final List<SearchListObject> points;
    private final GetRouteHandling handler;
    private final Route route;

    public SaveRouteAsyncTask(List<SearchListObject> points, GetRouteHandling handler, Route route) {
        this.points = points;
        this.handler = handler;
        this.route = route;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        RouteInfo routeInfo = new RouteInfo();
        routeInfo.setVehicle(route.getVehicle());
        routeInfo.setWeighting(route.getWeighting());
        routeInfo.setDistance(route.getDistance());
        routeInfo.setTime(route.getTime());
        // points must not be empty, because get(0) runs outside the try. With one point the name
        // becomes "A - A".
        routeInfo.setName(points.get(0).getAddress() + " - " + points.get(points.size() - 1).getAddress());
        // Points are added in list order, so the saved route keeps start, stops and end in
        // sequence.
        for (SearchListObject point : points)
            routeInfo.addPoint(new RouteInfo.Point(point.getAddress(), point.getCoordinate()));
        try {
            int status = RouteInfo.web().save(routeInfo).getStatusCode();
            // Either status counts as saved. Any other status, or an exception, reports false.
            return status == Response.OK || status == Response.CREATED;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        handler.saveRouteHandling(saved);
    }
}
