/*
 * Callback receiving reverse-geocode results for a search item together with a status code.
 */
package com.dalmeno.rc1.interfaces;

import com.dalmeno.domain.Geocode;
import com.dalmeno.rc1.models.SearchListObject;

import java.util.List;

public interface GetReverseGeoCodeHandling {
    public void getReverseGeoCodeHandle(SearchListObject item, List<Geocode> resultList, int statusCode);
}
