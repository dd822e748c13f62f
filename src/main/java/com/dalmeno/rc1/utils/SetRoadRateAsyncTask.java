/*
 * Sends a rating for some roads off the main thread; back on the main thread it records an
 * analytics event when the server answered OK and passes the outcome to the handler.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Road;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.GetRoadHandling;
import com.dalmeno.web.Response;

/**
 * Sends one rating for the given roads and tells the handler whether the server took it.
 */
public class SetRoadRateAsyncTask extends AsyncTask<Road, Void, Boolean> {
    private final Context context;
    private final GetRoadHandling handler;
    private final int rate;

    public SetRoadRateAsyncTask(Context context, GetRoadHandling handler, int rate) {
        this.context = context;
        this.handler = handler;
        this.rate = rate;
    }

    @Override
    protected Boolean doInBackground(Road... roads) {
        try {
            // A thrown exception and a non-OK status both yield false, so the result is never
            // null.
            return new Road().web.saveAssessments(rate, roads).getStatusCode() == Response.OK;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success)
            DalmenoApplication.event(GA.ROAD_CATEGORY, GA.RATING_ACTION);
        // Called for both outcomes; the event above fires only on success.
        handler.setRoadRateHandling(success);
    }
}
