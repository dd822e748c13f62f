/*
 * Holds one saved route-history entry: start and end labels, vehicle, weighting, distance, time, a
 * date and an opaque string. The full constructor takes its labels from the first and last search
 * results. writeToDB then inserts one "routes" row and, if that insert yields a positive row id,
 * one "points" row per waypoint tagged with that id and its index. getAllRoutesFromDB reads every
 * "routes" row back into new objects through the setters, without their points. Database errors
 * are printed and reported to Crashlytics rather than thrown.
 */
package com.dalmeno.rc1.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.rc1.db.DBAdapter;

import java.util.ArrayList;
import java.util.List;

public class RouteHistoryObject {
    private int id;
    /**
     * Labels default to the empty string, so an entry built from a null or empty list, or whose
     * end items are null, still has non-null labels.
     */
    private String fromTopText = "";
    private String fromBottomText = "";
    private String toTopText = "";
    private String toBottomText = "";
    /**
     * Only set through setListOfPoints; writeToDB stores the list passed to it rather than this
     * field, and getAllRoutesFromDB leaves it empty.
     */
    private List<RouteInfo.Point> listOfPoints = new ArrayList<RouteInfo.Point>(0);
    private String vehicle;
    private String weighting;
    private String distance;
    private String time;
    private long date;
    /**
     * Stored and read back verbatim as one text column; this class never parses it.
     */
    private String parselableString;
    /**
     * Set only by the full constructor, and writeToDB hands it to DBAdapter.getInstance; objects
     * built by getAllRoutesFromDB keep it null.
     */
    private Context context;

    public RouteHistoryObject() {
    }

    /**
     * Labels come from the list's endpoints via initObjectFromList and the list itself is not
     * kept; writeToDB takes its waypoints as a separate argument.
     */
    public RouteHistoryObject(Context context, List<SearchListObject> listOfObjects, String vehicle, String weighting, String distance, String time, long date, String parselableString) {
        this.context = context;
        this.vehicle = vehicle;
        this.weighting = weighting;
        this.distance = distance;
        this.time = time;
        this.date = date;
        this.parselableString = parselableString;
        initObjectFromList(listOfObjects);
    }

    public List<RouteInfo.Point> getListOfPoints() {
        return listOfPoints;
    }

    public void setListOfPoints(List<RouteInfo.Point> listOfPoints) {
        this.listOfPoints = listOfPoints;
    }

    /**
     * Takes the start labels from the first item and the end labels from the last. With a single
     * item both come from it, so the from and to texts are identical. A null end item leaves its
     * labels at the empty default.
     */
    private void initObjectFromList(List<SearchListObject> listOfObjects) {
        if(listOfObjects == null || listOfObjects.size() <=0) {
            return;
        }
        SearchListObject firstPoint = listOfObjects.get(0);
        SearchListObject lastPoint = listOfObjects.get(listOfObjects.size() - 1);
        if(firstPoint != null) {
            fromTopText = firstPoint.getPrivateName();
            fromBottomText = firstPoint.getSecondaryName();
        }
        if(lastPoint != null) {
            toTopText = lastPoint.getPrivateName();
            toBottomText = lastPoint.getSecondaryName();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFromTopText() {
        return fromTopText;
    }

    public void setFromTopText(String fromTopText) {
        this.fromTopText = fromTopText;
    }

    public String getFromBottomText() {
        return fromBottomText;
    }

    public void setFromBottomText(String fromBottomText) {
        this.fromBottomText = fromBottomText;
    }

    public String getToTopText() {
        return toTopText;
    }

    public void setToTopText(String toTopText) {
        this.toTopText = toTopText;
    }

    public String getToBottomText() {
        return toBottomText;
    }

    public void setToBottomText(String toBottomText) {
        this.toBottomText = toBottomText;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getWeighting() {
        return weighting;
    }

    public void setWeighting(String weighting) {
        this.weighting = weighting;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getParselableString() {
        return parselableString;
    }

    public void setParselableString(String parselableString) {
        this.parselableString = parselableString;
    }

    /**
     * Inserts the route row first and uses its row id as the key for each waypoint row, so the
     * points loop runs only when the insert returned a positive id (SQLiteDatabase.insert gives -1
     * on failure). Returns that id, or 0 if an exception stops it before the insert completes.
     * points must be non-null whenever the insert succeeds.
     */
    public long writeToDB(List<SearchListObject> points) {
        DBAdapter dbAdapter = DBAdapter.getInstance(context);
        long rowId = 0;
        try {
            SQLiteDatabase db = dbAdapter.openToWrite();
            ContentValues cv = new ContentValues();
            // Null labels are stored as empty strings; the other text fields are stored as given,
            // null included.
            cv.put("fromTopText", fromTopText == null ? "" : fromTopText);
            cv.put("fromBottomText", fromBottomText == null ? "" : fromBottomText);
            cv.put("toTopText", toTopText == null ? "" : toTopText);
            cv.put("toBottomText", toBottomText == null ? "" : toBottomText);
            cv.put("vehicle", vehicle);
            cv.put("weighting", weighting);
            cv.put("distance", distance);
            cv.put("time", time);
            cv.put("date", date);
            cv.put("parselableString", parselableString);
            rowId = db.insert("routes", null, cv);
            Log.d("writeToDB", "routes: rowId: " + rowId);

            if (rowId > 0) {
                for (int i = 0; i < points.size(); i++) {
                    // The same ContentValues is reused, so the route columns must be cleared
                    // before each point row.
                    cv.clear();
                    cv.put("address", points.get(i).getAddress());
                    // Links the point to its route; the long row id is narrowed to int.
                    cv.put("id", (int) rowId);
                    // Index in the passed list, which keeps waypoint order for readers of the
                    // points table.
                    cv.put("rowNumber", i);
                    // Latitude comes from the coordinate's y and longitude from x, both as text; x
                    // 24.03 and y 49.84 store latitude "49.84" and longitude "24.03".
                    cv.put("latitude", String.valueOf(points.get(i).getCoordinate().y));
                    cv.put("longitude", String.valueOf(points.get(i).getCoordinate().x));
                    long table2RowId = db.insert("points", null, cv);
                    Log.d("writeToDB_2", "points: rowId: " + rowId + ", table2RowId - " + table2RowId);
                }
            }
            db.close();

        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return rowId;
    }

    /**
     * Builds one object per routes row through the setters, leaving listOfPoints empty and context
     * null. Returns an empty list when the table is empty or opening fails; if an exception hits
     * mid-loop, the rows read so far are still returned.
     */
    public static List<RouteHistoryObject> getAllRoutesFromDB(Context context) {
        DBAdapter dbAdapter = DBAdapter.getInstance(context);
        List<RouteHistoryObject> listToReturn = new ArrayList<RouteHistoryObject>();
        try {
            SQLiteDatabase db = dbAdapter.openToRead();
            // Null projection, selection and ordering read every column of every row in the order
            // SQLite yields them.
            Cursor cursor = db.query("routes", null, null, null, null, null, null);

            // moveToFirst is false for an empty table, which skips the loop and returns the empty
            // list.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    RouteHistoryObject rho = new RouteHistoryObject();
                    rho.setFromTopText(cursor.getString(cursor.getColumnIndex("fromTopText")));
                    rho.setFromBottomText(cursor.getString(cursor.getColumnIndex("fromBottomText")));
                    rho.setToTopText(cursor.getString(cursor.getColumnIndex("toTopText")));
                    rho.setToBottomText(cursor.getString(cursor.getColumnIndex("toBottomText")));
                    rho.setVehicle(cursor.getString(cursor.getColumnIndex("vehicle")));
                    rho.setWeighting(cursor.getString(cursor.getColumnIndex("weighting")));
                    rho.setDistance(cursor.getString(cursor.getColumnIndex("distance")));
                    rho.setTime(cursor.getString(cursor.getColumnIndex("time")));
                    // Read as long to match the long that writeToDB stores.
                    rho.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                    rho.setParselableString(cursor.getString(cursor.getColumnIndex("parselableString")));
                    listToReturn.add(rho);
                    // Advancing past the last row makes isAfterLast true and ends the loop.
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return listToReturn;
    }

    public static long deleteAllRoutesFromDB(Context context) {
        long deletedRows = 0;

        return deletedRows;
    }

}
