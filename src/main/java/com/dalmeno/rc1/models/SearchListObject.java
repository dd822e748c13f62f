/*
 * Represents one search result as a primary name, a secondary name, a point and a bounding
 * envelope, and builds lists of them from Geocode or PlaceResponse input. Both list builders split
 * an address at its first comma: the text before it becomes the primary name and the trimmed rest
 * the secondary name. For PlaceResponse input the address is first assembled by formatAddress, and
 * the point and envelope are parsed from string fields. The loading flag is separate state that
 * only callers change.
 */
package com.dalmeno.rc1.models;

import android.text.TextUtils;
import android.util.Log;

import com.dalmeno.domain.Geocode;
import com.dalmeno.rc1.api.model.PlaceResponse;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchListObject implements Serializable {
    private String privateName;
    private String secondaryName;
    private Coordinate coordinate;
    private Envelope envelope;
    /**
     * Starts false and is not set by either list builder.
     */
    private boolean isLoading = false;

    public SearchListObject() {

    }

    public SearchListObject(String privateName, String secondaryName, Coordinate coordinate, Envelope envelope) {
        this.privateName = privateName;
        this.secondaryName = secondaryName;
        this.coordinate = coordinate;
        this.envelope = envelope;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Joins the two names with ", ". A secondary name of "" still adds the separator, so a result
     * built without a comma reads "Name, ". A null primary name with a non-null secondary gives ",
     * Rest".
     */
    public String getAddress() {
        String address = "";
        if (getPrivateName() != null) {
            address += getPrivateName();
        }
        if (getSecondaryName() != null) {
            address += ", " + getSecondaryName();
        }
        return address;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
    }

    public void setPrivateName(String privateName) {
        this.privateName = privateName;
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public void setEnvelope(Envelope envelope) {
        this.envelope = envelope;
    }

    public String getPrivateName() {
        return privateName;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    /**
     * The list must be non-null. For example, the address "Main St 5, Springfield, IL" yields
     * primary "Main St 5" and secondary "Springfield, IL". A null or comma-free address is stored
     * whole as the primary name with a secondary of "".
     */
    public static List<SearchListObject> getListOfSearchObjects(List<Geocode> geoCodeList) {
        List<SearchListObject> listOfObjects = new ArrayList<>();
        String pName;
        String sName;

        for (int i = 0; i < geoCodeList.size(); i++) {
            String address = geoCodeList.get(i).getAddress();
            if (address != null && address.contains(",")) {
                // Only the secondary part is trimmed, so any space before the first comma stays in
                // the primary name.
                pName = address.substring(0, address.indexOf(","));
                sName = address.substring(address.indexOf(",") + 1).trim();
                listOfObjects.add(new SearchListObject(pName, sName, geoCodeList.get(i).getLocation(), geoCodeList.get(i).getBbox()));
            } else {
                listOfObjects.add(new SearchListObject(address, "", geoCodeList.get(i).getLocation(), geoCodeList.get(i).getBbox()));
            }
        }
        // Only logs each envelope centre, or "null", at error level; the list is returned
        // unchanged.
        for (SearchListObject obj : listOfObjects) {
            Log.e("getListOfSearchObjects", "envelope = " + (obj.getEnvelope() == null ? "null" : obj.getEnvelope().centre().x + " - " + obj.getEnvelope().centre().y));
        }
        return listOfObjects;
    }

    public static List<SearchListObject> getSearchObjectsFromPlaceResponces(List<PlaceResponse> placeResponces) {
        List<SearchListObject> listOfObjects = new ArrayList<>();
        String pName;
        String sName;

        for (int i = 0; i < placeResponces.size(); i++) {
            String address = formatAddress(placeResponces.get(i));
            // Longitude becomes x and latitude y. A null or non-numeric string makes
            // Double.valueOf throw, which aborts the whole list.
            Coordinate coordinate = new Coordinate(Double.valueOf(placeResponces.get(i).getLon()), Double.valueOf(placeResponces.get(i).getLat()));
            // JTS Envelope takes (x1, x2, y1, y2), so box entries 2 and 3 give the x (longitude)
            // range and entries 0 and 1 the y (latitude) range. The array needs at least four
            // numeric entries.
            Envelope envelope = new Envelope(Double.valueOf(placeResponces.get(i).getBoundingbox()[2]),
                    Double.valueOf(placeResponces.get(i).getBoundingbox()[3]), Double.valueOf(placeResponces.get(i).getBoundingbox()[0]),
                    Double.valueOf(placeResponces.get(i).getBoundingbox()[1]));

            if (address != null && address.contains(",")) {
                pName = address.substring(0, address.indexOf(","));
                sName = address.substring(address.indexOf(",") + 1).trim();
                listOfObjects.add(new SearchListObject(pName, sName, coordinate, envelope));
            } else {
                listOfObjects.add(new SearchListObject(address, "", coordinate, envelope));
            }
        }
        return listOfObjects;
    }

    public static String formatAddress(PlaceResponse response) {
        String result = "";
        // City, town and village each replace the result rather than append to it, so the last
        // non-empty one wins. For example, city "A" with town "B" starts the text as "B, ".
        if (!TextUtils.isEmpty(response.getAddressDetail().getCity()) || !TextUtils.isEmpty(response.getAddressDetail().getTown()) || !TextUtils.isEmpty(response.getAddressDetail().getVillage())) {
            // CITY
            if (!TextUtils.isEmpty(response.getAddressDetail().getCity())) {
                result = response.getAddressDetail().getCity() + ", ";
            }

            // TOWN
            if (!TextUtils.isEmpty(response.getAddressDetail().getTown())) {
                result = response.getAddressDetail().getTown() + ", ";
            }

            // VILLAGE
            if (!TextUtils.isEmpty(response.getAddressDetail().getVillage())) {
                result = response.getAddressDetail().getVillage() + ", ";
            }

            // ROAD + HOUSE NUMBER
            if (!TextUtils.isEmpty(response.getAddressDetail().getRoad())) {
                result += response.getAddressDetail().getRoad() + ", ";

                // The house number is added only when a road is present, and it follows the road.
                if (!TextUtils.isEmpty(response.getAddressDetail().getHouseNumber())) {
                    result += response.getAddressDetail().getHouseNumber() + ", ";
                }
            }

            // STATE
            if (!TextUtils.isEmpty(response.getAddressDetail().getState())) {
                result += response.getAddressDetail().getState() + ", ";
            }

            // COUNTRY
            if (!TextUtils.isEmpty(response.getAddressDetail().getCountry())) {
                // The country carries no trailing separator, so with an empty country the text
                // ends in ", ".
                result += response.getAddressDetail().getCountry();
            }
        } else {
            // COUNTY
            if (!TextUtils.isEmpty(response.getAddressDetail().getCounty())) {
                result = response.getAddressDetail().getCounty() + ", ";
            }

            // STATE
            if (!TextUtils.isEmpty(response.getAddressDetail().getState())) {
                result += response.getAddressDetail().getState() + ", ";
            }

            // COUNTRY
            if (!TextUtils.isEmpty(response.getAddressDetail().getCountry())) {
                result += response.getAddressDetail().getCountry();
            }
        }

        // Removes every occurrence of the substring "null" from the joined text, wherever it
        // appears.
        result = result.replace("null", "");

        return result;
    }
}
