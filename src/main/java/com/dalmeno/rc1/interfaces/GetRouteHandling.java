/*
 * Declares two callbacks: one delivers a Route, the other a boolean success flag.
 */
package com.dalmeno.rc1.interfaces;

import com.dalmeno.domain.Route;

public interface GetRouteHandling {
    public void getRouteHandling(Route route);
    public void saveRouteHandling(boolean success);
}
