/*
 * Declares one callback that passes an Android Location to the implementer and returns nothing.
 */
package com.dalmeno.rc1.interfaces;

import android.location.Location;

public interface InternalLocationListener {
    void onLocationChanged(Location location);
}
