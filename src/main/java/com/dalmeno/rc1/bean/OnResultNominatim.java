/*
 * Listener that NominatimBeanPresenter notifies with a search list, with one reverse-lookup place
 * paired with the SearchListObject given to reverse, or with a NetworkError.
 */
package com.dalmeno.rc1.bean;

import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.error.NetworkError;
import com.dalmeno.rc1.models.SearchListObject;

import java.util.List;

public interface OnResultNominatim {
    public void onSuccessResult(List<PlaceResponse> places);
    public void onSuccessReverse(PlaceResponse place, SearchListObject slo);
    public void onFaillureResult(NetworkError error);
}
