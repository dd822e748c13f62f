/*
 * Shared values read elsewhere as static fields: string keys whose suffixes name the type of value
 * they hold, integer tags and flags, a geocoding URL prefix, and changeable timing and distance
 * thresholds.
 */
package com.dalmeno.rc1.utils;

public class AppConstants {


    public static final String IS_MAP_VISIBLE = "is_mapvisible";

    public static final String CENTER_GEOPOINT_LAT_DOUBLE = "center_gp_lat";
    public static final String CENTER_GEOPOINT_LONG_DOUBLE = "center_gp_long";

    public static final String MAP_ZOOM = "map_zoom";

    public static final String BBOX_LAT_NORTH_E6_INT = "lat_north_e6";
    public static final String BBOX_LAT_SOUTH_E6_INT = "lat_south_e6";
    public static final String BBOX_LON_EAST_E6_INT = "lon_east_e6";
    public static final String BBOX_LON_WEST_E6_INT = "lon_west_e6";

    /**
     * Tags run from 1000 to 1002, apart from the statistic flags at 3000 to 3003.
     */
    public static final int MYLOCATION_BTN_TAG = 1000;
    public static final int PLUS_BTN_TAG = 1001;
    public static final int DELETE_BTN_TAG = 1002;

    public static final int TIME_OUT = 6000;
    public static final int BAD_ROAD_SIGNAL = 4003;

    public static final int STATISTIC_GENERAL_FLAG = 3000;
    public static final int STATISTIC_COUNTRY_FLAG = 3001;
    public static final int STATISTIC_AREA_FLAG = 3002;
    public static final int STATISTIC_MY_FLAG = 3003;

    /**
     * The string ends at the language parameter, so callers must append a language code before
     * use.
     */
    public static final String SEARCH_ADDRESS_URL = "https://maps.googleapis.com/maps/api/geocode/json?bounds=34.597041,5.273437|73.627788,182.636718&language=";


    public static int SECONDS_BEFORE_ALARM = 5;
    /**
     * Computed once when the class initializes, so it starts at 10; assigning SECONDS_BEFORE_ALARM
     * later leaves it unchanged.
     */
    public static int SECONDS_BEFORE_ANGRY_ROAD = SECONDS_BEFORE_ALARM * 2;

    public static int MIN_DISTANCE_FOR_CONTINUE_NOTIFICATION = 1500;
    public static int MAX_DISTANCE_FOR_METERS_NOTIFICATION = 5000;

    public static int DISTANCE_FOR_FIRST_NOTIFICATION = 420;

    public static final int MAX_ZOOM = 18;
}
