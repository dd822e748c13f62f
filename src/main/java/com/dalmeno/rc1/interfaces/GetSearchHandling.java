/*
 * Declares one callback that delivers a list of Geocode objects to the implementer.
 */
package com.dalmeno.rc1.interfaces;

import com.dalmeno.domain.Geocode;

import java.util.List;

public interface GetSearchHandling {
    public void getSearchHandling(List<Geocode> geocodes);
}
