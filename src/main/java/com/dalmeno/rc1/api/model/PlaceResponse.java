/*
 * Receives one place from Nominatim's JSON through Gson, which fills the fields by name; any key
 * the JSON lacks leaves its field null.
 */
package com.dalmeno.rc1.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A place as Nominatim's JSON describes it.
 */
public class PlaceResponse {

    /**
     * Each part is null when the JSON omits it, so a place may carry a town or village and no
     * city.
     */
    public static class AddressDetail {
        private String city;
        private String town;
        private String village;
        private String road;
        @SerializedName("house_number")
        private String houseNumber;
        private String state;
        private String country;
        private String county;

        public String getCity() {
            return city;
        }

        public String getTown() {
            return town;
        }

        public String getVillage() {
            return village;
        }

        public String getRoad() {
            return road;
        }

        public String getHouseNumber() {
            return houseNumber;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public String getCounty() {
            return county;
        }
    }

    /**
     * Coordinates stay strings as the JSON gives them; callers must parse them, and a missing key
     * leaves null.
     */
    private String lat;
    private String lon;
    /**
     * Four strings in the order the getter states, or null when absent.
     */
    private String[] boundingbox;
    @SerializedName("address")
    private AddressDetail addressDetail;

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    /**
     * @return minimum latitude, maximum latitude, minimum longitude, maximum longitude
     */
    public String[] getBoundingbox() {
        return boundingbox;
    }

    public AddressDetail getAddressDetail() {
        return addressDetail;
    }
}
