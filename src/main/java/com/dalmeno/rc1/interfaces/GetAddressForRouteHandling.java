/*
 * Declares three callbacks: one takes a mapsforge LatLong, one takes no arguments, and one
 * receives a list of RouteHistoryObject entries.
 */
package com.dalmeno.rc1.interfaces;

import com.dalmeno.rc1.models.RouteHistoryObject;

import java.util.List;

import org.mapsforge.core.model.LatLong;

public interface GetAddressForRouteHandling {
    public void setAddressInCenter(LatLong latLong);
    public void getGPSLocation();
    public void handleGetListFromDB(List<RouteHistoryObject> routeHistoryList);
}
