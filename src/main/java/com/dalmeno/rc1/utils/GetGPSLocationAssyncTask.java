/*
 * Waits for one GPS fix without blocking the UI. onPreExecute registers this object for GPS
 * updates, doInBackground polls once a second until a fix arrives or the provider reports itself
 * disabled, and onPostExecute unregisters and passes the fix, or null if GPS was disabled first,
 * to the handler. The two volatile fields are set by listener callbacks and read by the polling
 * loop.
 */
package com.dalmeno.rc1.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.rc1.interfaces.GetGPSLocationHandling;

import java.util.concurrent.TimeUnit;

public class GetGPSLocationAssyncTask extends AsyncTask<Void, Void, Void> implements LocationListener {

    private LocationManager locationManager;
    private GetGPSLocationHandling activity;
    /**
     * volatile so writes from the listener callbacks are seen by the background loop.
     */
    private volatile Location gpsLocation = null;
    private volatile boolean gpsDisabled = false;

    public GetGPSLocationAssyncTask(LocationManager locationManager, GetGPSLocationHandling activity) {
        this.locationManager = locationManager;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Zero minimum time and distance ask for updates as often as the provider delivers them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The loop has no time limit; it ends only when one of the two fields changes.
        while (gpsLocation == null && !gpsDisabled)
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        locationManager.removeUpdates(this);
        activity.getGPSLocationHandling(gpsLocation);
    }

    @Override
    public void onLocationChanged(Location myGpsLocation) {
        gpsLocation = myGpsLocation;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Ends the wait even when no fix has arrived, leaving gpsLocation null.
        gpsDisabled = true;

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
