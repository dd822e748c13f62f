/*
 * Told by a LocationHelper, passed as argument, whether it can deliver fixes.
 */
package com.dalmeno.rc1.utils.location;

public interface LocationServiceAvailabilityListener {
    void available(LocationHelper locationHelper);

    void unavailable(LocationHelper locationHelper);
}
