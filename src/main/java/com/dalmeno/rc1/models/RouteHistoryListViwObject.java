/*
 * Mutable list-row holder wrapping a route history entry and a flag marking the row as a header;
 * setters let either be replaced after construction.
 */
package com.dalmeno.rc1.models;

public class RouteHistoryListViwObject {

    private RouteHistoryObject route;
    private boolean isHeader;

    /**
     * The isHead argument becomes isHeader; route is stored as given, with no null check.
     */
    public RouteHistoryListViwObject(RouteHistoryObject route, boolean isHead) {
        this.route = route;
        this.isHeader = isHead;
    }

    public RouteHistoryObject getRoute() {
        return route;
    }

    public void setRoute(RouteHistoryObject route) {
        this.route = route;
    }

    public boolean getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }
}
