/*
 * Delivers location fixes from the platform LocationManager. connect reports the helper available
 * if GPS or the network provider is enabled. The start methods move the single registered listener
 * to a coarse request (network, 10 s) or a fine one (GPS, 1 s), handing over the last known fix
 * first. Missing permission or an unknown provider is logged and reported as unavailable.
 */
package com.dalmeno.rc1.utils.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.InternalLocationListener;

/**
 * Location fixes from the platform's LocationManager: the network provider for coarse fixes, GPS for navigation.
 */
public class LocationHelperNative extends LocationHelper implements LocationListener {
    /**
     * Minimum time between updates, in milliseconds.
     */
    private static final long FINE_INTERVAL = 1000;
    private static final long COARSE_INTERVAL = 10000;

    private final LocationManager locationManager;

    LocationHelperNative(DalmenoApplication application, InternalLocationListener locationListener,
                         LocationServiceAvailabilityListener availabilityListener) {
        super(application, locationListener, availabilityListener);
        // The base constructor posts connect rather than calling it, so when built on the main
        // thread, connect runs after this field is set.
        this.locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void connect() {
        // A missing LocationManager counts as unavailable.
        if (locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
            availabilityListener.available(this);
        else
            availabilityListener.unavailable(this);
    }

    @Override
    public String type() {
        return NATIVE;
    }

    @Override
    public void startLocationUpdatesCoarse() {
        // Prefers the network provider and falls back to GPS when network is off.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        requestUpdates(provider, COARSE_INTERVAL);
    }

    @Override
    public void startLocationUpdatesFine() {
        requestUpdates(LocationManager.GPS_PROVIDER, FINE_INTERVAL);
    }

    private void requestUpdates(String provider, long interval) {
        try {
            // Drops any earlier request, so switching between coarse and fine leaves only one
            // active.
            locationManager.removeUpdates(this);
            Location last = locationManager.getLastKnownLocation(provider);
            // The cached fix is delivered at once, so the listener has a position before the first
            // update.
            if (last != null)
                deliver(last);
            // A minimum distance of 0 means updates come by time alone, with callbacks on the main
            // looper.
            locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Crashlytics.logException(e);
            availabilityListener.unavailable(this);
        }
    }

    /**
     * Asks the user to switch GPS on when it is off.
     */
    public void enableGPS() {
        Activity activity = application.getCurrentActivity();
        // Settings open only if an activity is in front and GPS is off; the user's choice is not
        // awaited.
        if (activity != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void destroy() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void consumeActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Goes through deliver, which also updates the application's last location.
        deliver(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
