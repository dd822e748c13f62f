/*
 * Declares one callback that hands an Android Location object to the implementer.
 */
package com.dalmeno.rc1.interfaces;

import android.location.Location;

public interface GetGPSLocationHandling {
    public void getGPSLocationHandling(Location location);
}
