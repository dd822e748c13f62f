/*
 * Declares two HTTP GET endpoints as Retrofit methods that return RxJava Observables: a search on
 * search.php that yields a list of places, and a reverse lookup by latitude and longitude that
 * yields one place. The relative paths resolve against the Retrofit base URL. Each parameter
 * becomes a query-string entry under the name in its annotation, so language is sent as
 * accept-language.
 */
package com.dalmeno.rc1.api.service;

import com.dalmeno.rc1.api.model.PlaceResponse;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NominatimService {
    /**
     * addressdetails is an int, so it is sent as decimal text, for example 1 becomes
     * addressdetails=1.
     */
    @GET("search.php")
    Observable<List<PlaceResponse>> getCities(@Query("q") String q,
                                              @Query("format") String format,
                                              @Query("addressdetails") int addressdetails,
                                              @Query("countrycodes") String countrycodes,
                                              @Query("accept-language") String language,
                                              @Query("viewbox") String viewbox);
    @GET("reverse")
    Observable<PlaceResponse> reverse(@Query("format") String format,
                                      @Query("lat") String lat,
                                      @Query("lon") String lon,
                                      @Query("accept-language") String language);
}
