/*
 * Looks up the road segment at a coordinate through the Road web client on a background thread. It
 * then records the time elapsed since construction under the road category and hands the Road,
 * with the long-tap flag, to the handler.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Road;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.GetRoadHandling;
import com.vividsolutions.jts.geom.Coordinate;

/**
 * AsyncTask to get segment(Road) under specified coordinate.
 **/
public class GetRoadAsyncTask extends AsyncTask<Coordinate, Void, Road> {
    private GetRoadHandling activity;
    private int zoom;
    private final Context context;
    /**
     * Set at construction, so the reported time also includes any wait before the task starts.
     */
    private final long timestamp = System.currentTimeMillis();

    public GetRoadAsyncTask(GetRoadHandling activity, int zoom, boolean isLongTap, Context context) {
        this.activity = activity;
        this.context = context;
        this.zoom = zoom;
        this.isLongTap = isLongTap;
    }

    private boolean isLongTap;

    @Override
    protected Road doInBackground(Coordinate... coordinates) {
        Road road = new Road();
        try {
            // x is passed as longitude and y as latitude.
            road.web.searchByLngLat(coordinates[0].x, coordinates[0].y, zoom);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // The same Road created above is returned, so after an exception the handler gets that
        // freshly constructed object rather than null.
        return road;
    }

    @Override
    protected void onPostExecute(Road road) {
        // Elapsed time is tagged with the current connection type.
        DalmenoApplication.timing(GA.ROAD_CATEGORY, "Search", System.currentTimeMillis() - timestamp, AppService.connectionType(context));
        activity.getRoadHandling(road, isLongTap);
    }
}
