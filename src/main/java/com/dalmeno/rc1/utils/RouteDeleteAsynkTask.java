/*
 * Sends a delete for the route's id and counts only a Response.OK status as success. On any other
 * status, or an exception, onPostExecute puts the item back into the adapter's list and refreshes
 * it in my-routes mode. Putting it back means the item must already have left the list before the
 * task ran.
 */
package com.dalmeno.rc1.utils;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.rc1.adapter.RouteHistoryRecycleViewAdapter;
import com.dalmeno.rc1.models.RouteHistoryListViwObject;
import com.dalmeno.web.Response;

/**
 * Deletes one of the signed-in user's routes on the server; when that fails, the route is put back in the list.
 */
public class RouteDeleteAsynkTask extends AsyncTask<Void, Void, Boolean> {
    private final RouteHistoryRecycleViewAdapter adapter;
    private final int position;
    private final RouteHistoryListViwObject item;

    public RouteDeleteAsynkTask(RouteHistoryRecycleViewAdapter adapter, int position, RouteHistoryListViwObject item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Only the id is sent, which is all the delete needs.
        RouteInfo routeInfo = new RouteInfo();
        routeInfo.setId(item.getRoute().getId());
        try {
            return RouteInfo.web().delete(routeInfo).getStatusCode() == Response.OK;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // doInBackground returns true or false on every path, so unboxing the result is sound.
        if (!deleted) {
            // The index is capped at the current size in case the list shrank meanwhile. Position
            // 5 in a three-item list inserts at 3, the end.
            adapter.getItems().add(Math.min(position, adapter.getItems().size()), item);
            adapter.updateAdapter(adapter.getItems(), RouteHistoryRecycleViewAdapter.MY_ROUTES_LIST_MODE);
        }
    }
}
