/*
 * Copies every row of the local "velocities" table into RoadVelocityEntry objects on a background
 * thread, sends them through RoadVelocityEntry.web().save and keeps the list that save returns. On
 * the UI thread, onPostExecute then deletes from the local table each row whose id appears in that
 * list. On any caught failure the list is cleared, so nothing is deleted. The list field carries
 * state between the two methods, and the database field is reused for the read and the write.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.RoadVelocityEntry;
import com.dalmeno.rc1.db.DBAdapter;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask to get data from local DB and push those data in to remote DB
 **/
public class GetAllVelocityFromDBAsyncTask extends AsyncTask<Void, Void, Void> {
    private DBAdapter dbAdapter;
    private Context context;
    private SQLiteDatabase sqlDB;
    private List<RoadVelocityEntry> roadVelocityEntries;

    public GetAllVelocityFromDBAsyncTask(Context context) {
        this.context = context;
        this.roadVelocityEntries = new ArrayList<>(0);
        dbAdapter = DBAdapter.getInstance(this.context);
        sqlDB = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            sqlDB = dbAdapter.openToRead();
            // All-null arguments select every column of every row, in no set order.
            Cursor cursor = sqlDB.query("velocities", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    RoadVelocityEntry rveData = new RoadVelocityEntry();
                    rveData.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    // JTS Coordinate takes x then y, so longitude is stored as x and latitude as
                    // y.
                    rveData.setLocation(new Coordinate(cursor.getDouble(cursor.getColumnIndex("longitude")),
                            cursor.getDouble(cursor.getColumnIndex("latitude"))));
                    rveData.setVelocity(cursor.getFloat(cursor.getColumnIndex("velocity")));
                    roadVelocityEntries.add(rveData);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            sqlDB.close();
            // Log.e is used for diagnostic output; the loop below logs each entry before it is
            // sent.
            Log.e("VELOCITY", "Entries size before: " + roadVelocityEntries.size());
            for (int i = 0; i < roadVelocityEntries.size(); i++)
                Log.e("VELOCITY", i + " - id - " + roadVelocityEntries.get(i).getId() + " - " + roadVelocityEntries.get(i).getLocation().x + " - "
                        + roadVelocityEntries.get(i).getLocation().y + " - " + roadVelocityEntries.get(i).getVelocity());
            // The returned list decides which local rows get deleted: if five rows are read and
            // save returns three, only those three ids are deleted.
            roadVelocityEntries = RoadVelocityEntry.web().save(roadVelocityEntries);
            Log.e("VELOCITY", "Entries size after: " + roadVelocityEntries.size());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // Clearing means onPostExecute deletes nothing, so the rows stay for a later run.
            roadVelocityEntries.clear();
        } catch (Throwable e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // nothing is known to have been sent: keep every row
            roadVelocityEntries.clear();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.e("VELOCITY", "onPostExecute: Entries size: " + roadVelocityEntries.size());
        for (int i = 0; i < roadVelocityEntries.size(); i++)
            Log.e("VELOCITY", i + " - id - " + roadVelocityEntries.get(i).getId() + " - " + roadVelocityEntries.get(i).getLocation().x + " - "
                    + roadVelocityEntries.get(i).getLocation().y + " - " + roadVelocityEntries.get(i).getVelocity());
        try {
            sqlDB = dbAdapter.openToWrite();
            for (int i = 0; i < roadVelocityEntries.size(); i++) {
                // The id is cast to int and matched as a quoted literal; an id that is already
                // gone deletes 0 rows.
                int rowsDeleted = sqlDB.delete("velocities", "id='" + (int) roadVelocityEntries.get(i).getId() + "'", null);
                Log.e("VELOCITY", "onPostExecute: rowsDeleted: " + rowsDeleted);
            }
            sqlDB.close();
        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
