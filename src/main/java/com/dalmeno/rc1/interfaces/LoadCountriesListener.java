/*
 * Declares two callbacks: one passes a country code string, the other a list of OfflineData
 * entries.
 */
package com.dalmeno.rc1.interfaces;

import com.dalmeno.domain.OfflineData;

import java.util.List;

public interface LoadCountriesListener {
    public void onGetCountryCode(String countryCode);
    public void onLoadCountriesList(List<OfflineData> countries);
}
