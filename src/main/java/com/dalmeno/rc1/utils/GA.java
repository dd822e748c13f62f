/*
 * Shared string constants in two groups: category and action labels first, then screen labels.
 * Some values appear in both groups, e.g. "Route" and "Statistic".
 */
package com.dalmeno.rc1.utils;

public interface GA {
    String INFO_CATEGORY = "Info";
    String INFO_PAGE_ACTION = "Info page";
    String ROUTE_CATEGORY = "Route";
    String SEARCH_CATEGORY = "Search";
    String ROAD_CATEGORY = "Road";
    String RATING_ACTION = "Rating";
    String STATISTIC_ACTION = "Statistic";


    String MAIN_SCREEN = "Main";
    String ROUTE_SCREEN = "Route";
    String STATISTIC_SCREEN = "Statistic";
    String NAVIGATION_SCREEN = "Navigation";
}
