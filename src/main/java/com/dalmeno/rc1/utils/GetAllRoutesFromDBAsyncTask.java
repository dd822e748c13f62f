/*
 * Reads every row of the "routes" table on a background thread and maps each row to a
 * RouteHistoryObject. The list is then handed to the caller-supplied handler on the UI thread in
 * onPostExecute. The database comes from the shared DBAdapter instance, which is opened for
 * reading and closed after the scan. Any exception is logged to Crashlytics and swallowed, so the
 * handler gets a non-null list, which may be empty or hold only the rows read before the failure.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.rc1.db.DBAdapter;
import com.dalmeno.rc1.interfaces.GetAddressForRouteHandling;
import com.dalmeno.rc1.models.RouteHistoryObject;

import java.util.ArrayList;
import java.util.List;

public class GetAllRoutesFromDBAsyncTask extends AsyncTask<Void, Void, List<RouteHistoryObject>> {
    /**
     * Receives the finished list. The reference is held for the task's whole lifetime.
     */
    private GetAddressForRouteHandling activity;
    private Context context;

    public GetAllRoutesFromDBAsyncTask(GetAddressForRouteHandling activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected List<RouteHistoryObject> doInBackground(Void... voids) {
        DBAdapter dbAdapter = DBAdapter.getInstance(context);
        SQLiteDatabase sqlDB;
        List<RouteHistoryObject> routeHistoryObjectList = new ArrayList<>();
        try {
            sqlDB = dbAdapter.openToRead();
            // All-null arguments select every column and every row with no ORDER BY, so the list
            // follows whatever order SQLite returns.
            Cursor cursor = sqlDB.query("routes", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                // Loops until the cursor passes the last row. The moveToNext at the end of the
                // body is what advances it.
                while (!cursor.isAfterLast()) {
                    RouteHistoryObject rhoData = new RouteHistoryObject();
                    rhoData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    rhoData.setFromTopText(cursor.getString(cursor.getColumnIndex("fromTopText")));
                    rhoData.setFromBottomText(cursor.getString(cursor.getColumnIndex("fromBottomText")));
                    rhoData.setToTopText(cursor.getString(cursor.getColumnIndex("toTopText")));
                    rhoData.setToBottomText(cursor.getString(cursor.getColumnIndex("toBottomText")));
                    rhoData.setVehicle(cursor.getString(cursor.getColumnIndex("vehicle")));
                    rhoData.setWeighting(cursor.getString(cursor.getColumnIndex("weighting")));
                    rhoData.setDistance(cursor.getString(cursor.getColumnIndex("distance")));
                    rhoData.setTime(cursor.getString(cursor.getColumnIndex("time")));
                    // Only id (int) and date (long) are read as numbers. Distance and time are
                    // kept as text.
                    rhoData.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    rhoData.setParselableString(cursor.getString(cursor.getColumnIndex("parselableString")));
                    routeHistoryObjectList.add(rhoData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            sqlDB.close();
        } catch (SQLException e) {
            // SQLException, IllegalArgumentException and any other Exception are all handled the
            // same way. Each is logged, and control falls through to return the list built so far.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        catch (IllegalArgumentException e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return routeHistoryObjectList;
    }

    @Override
    protected void onPostExecute(List<RouteHistoryObject> routeHistoryObjectList) {
        // Runs on the UI thread after doInBackground, passing the list unchanged.
        activity.handleGetListFromDB(routeHistoryObjectList);
    }
}
