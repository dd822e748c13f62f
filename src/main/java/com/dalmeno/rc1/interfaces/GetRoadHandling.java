/*
 * Callbacks delivering a road, flagged when it came from a long press, and whether a rating
 * succeeded.
 */
package com.dalmeno.rc1.interfaces;

import com.dalmeno.domain.Road;

public interface GetRoadHandling {
    public void getRoadHandling(Road road, boolean isComingFromLongPress);
    public void setRoadRateHandling(boolean success);
}
