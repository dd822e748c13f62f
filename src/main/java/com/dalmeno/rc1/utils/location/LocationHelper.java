package com.dalmeno.rc1.utils.location;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.InternalLocationListener;

/**
 * A source of location fixes. It tells its availability listener once it can deliver fixes, hands each fix to its
 * location listener and keeps the application's last location up to date.
 */
public abstract class LocationHelper {
    public static final String NATIVE = "native";

    protected final DalmenoApplication application;
    private final InternalLocationListener locationListener;
    protected final LocationServiceAvailabilityListener availabilityListener;

    protected LocationHelper(DalmenoApplication application, InternalLocationListener locationListener,
                             LocationServiceAvailabilityListener availabilityListener) {
        this.application = application;
        this.locationListener = locationListener;
        this.availabilityListener = availabilityListener;
        application.setCurrentLocationHelper(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /**
     * Google Play services are not part of this app, so every helper reads the platform's location providers.
     */
    public static LocationHelper of(DalmenoApplication application, InternalLocationListener locationListener,
                                    LocationServiceAvailabilityListener availabilityListener) {
        return of(application, NATIVE, locationListener, availabilityListener);
    }

    public static LocationHelper of(DalmenoApplication application, String type, InternalLocationListener locationListener,
                                    LocationServiceAvailabilityListener availabilityListener) {
        return new LocationHelperNative(application, locationListener, availabilityListener);
    }

    protected void deliver(Location location) {
        application.setCurrentLastLocation(location);
        locationListener.onLocationChanged(location);
    }

    protected abstract void connect();

    public abstract String type();

    public abstract void startLocationUpdatesCoarse();

    public abstract void startLocationUpdatesFine();

    public abstract void destroy();

    public abstract void consumeActivityResult(int requestCode, int resultCode, Intent data);
}
