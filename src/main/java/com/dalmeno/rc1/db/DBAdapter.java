/*
 * Holds the table and column names and the SQL that creates three SQLite tables (routes, route
 * points and velocities), and hands out one shared adapter per process through getInstance. The
 * adapter wraps an SQLiteOpenHelper. Callers get a database from openToRead or openToWrite and
 * release it with close. The helper runs the three create scripts when the database file is first
 * made and again on upgrade. Because each script uses IF NOT EXISTS, running it again leaves
 * existing tables and their rows untouched.
 */
package com.dalmeno.rc1.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
    public static final String DATABASE_NAME = "Dalmeno_db";
    /**
     * Raising this number makes the helper call onUpgrade on devices whose stored database has a
     * lower version.
     */
    public static final int DATABASE_VERSION = 2;

    //region TABLE ROUTES
    public static final String TABLE_ROUTES = "routes";
    public static final String TABLE_ROUTES_FIELD_ID = "id";
    public static final String TABLE_ROUTES_FIELD_FROM_TOP_TEXT = "fromTopText";
    public static final String TABLE_ROUTES_FIELD_FROM_BOTTOM_TEXT = "fromBottomText";
    public static final String TABLE_ROUTES_FIELD_TO_TOP_TEXT = "toTopText";
    public static final String TABLE_ROUTES_FIELD_TO_BOTTOM_TEXT = "toBottomText";
    public static final String TABLE_ROUTES_FIELD_VEHICLE = "vehicle";
    public static final String TABLE_ROUTES_FIELD_WEIGHTING = "weighting";
    public static final String TABLE_ROUTES_FIELD_DISTANCE = "distance";
    public static final String TABLE_ROUTES_FIELD_TIME = "time";
    public static final String TABLE_ROUTES_FIELD_DATE = "date";
    public static final String TABLE_ROUTES_FIELD_PARSELABLE_STRING = "parselableString";
    /**
     * Each route gets an auto-incremented id. Vehicle, weighting, distance, time and
     * parselableString must be supplied on insert, while date defaults to the insert time as
     * SQLite's UTC text timestamp.
     */
    private static final String SCRIPT_CREATE_TABLE_ROUTES = "CREATE TABLE IF NOT EXISTS " + TABLE_ROUTES
                                                                     + " ("
                                                                     + TABLE_ROUTES_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                                     + TABLE_ROUTES_FIELD_FROM_TOP_TEXT + " TEXT, "
                                                                     + TABLE_ROUTES_FIELD_FROM_BOTTOM_TEXT + " TEXT, "
                                                                     + TABLE_ROUTES_FIELD_TO_TOP_TEXT + " TEXT, "
                                                                     + TABLE_ROUTES_FIELD_TO_BOTTOM_TEXT + " TEXT, "
                                                                     + TABLE_ROUTES_FIELD_VEHICLE + " TEXT NOT NULL, "
                                                                     + TABLE_ROUTES_FIELD_WEIGHTING + " TEXT NOT NULL, "
                                                                     + TABLE_ROUTES_FIELD_DISTANCE + " TEXT NOT NULL, "
                                                                     + TABLE_ROUTES_FIELD_TIME + " UNSIGNED BIGINT NOT NULL, "
                                                                     + TABLE_ROUTES_FIELD_DATE + " DATETIME DEFAULT " + "CURRENT_TIMESTAMP," + " "
                                                                     + TABLE_ROUTES_FIELD_PARSELABLE_STRING + " TEXT NOT NULL );";
    //endregion

    //region TABLE ROUTE POINTS
    public static final String TABLE_ROUTE_POINTS = "points";
    public static final String TABLE_ROUTE_POINTS_FIELD_ID = "id";
    public static final String TABLE_ROUTE_POINTS_FIELD_NUMBER_OF_ROW = "rowNumber";
    public static final String TABLE_ROUTE_POINTS_FIELD_ADDRESS = "address";
    public static final String TABLE_ROUTE_POINTS_FIELD_LONG = "longitude";
    public static final String TABLE_ROUTE_POINTS_FIELD_LAT = "latitude";
    /**
     * The id column has no primary key or unique constraint, so many point rows can share one id
     * value. rowNumber may be null, and the coordinates are stored as text.
     */
    private static final String SCRIPT_CREATE_TABLE_ROUTE_POINTS = "CREATE TABLE IF NOT EXISTS " + TABLE_ROUTE_POINTS
                                                                           + " ("
                                                                           + TABLE_ROUTE_POINTS_FIELD_ID + " INT NOT NULL, "
                                                                           + TABLE_ROUTE_POINTS_FIELD_NUMBER_OF_ROW + " INT, "
                                                                           + TABLE_ROUTE_POINTS_FIELD_ADDRESS + " TEXT NOT NULL, "
                                                                           + TABLE_ROUTE_POINTS_FIELD_LONG + " TEXT NOT NULL, "
                                                                           + TABLE_ROUTE_POINTS_FIELD_LAT + " TEXT NOT NULL );";
    //endregion

    //region TABLE VELOCITY
    public static final String TABLE_VELOCITY = "velocities";
    public static final String TABLE_VELOCITY_FIELD_ID = "id";
    public static final String TABLE_VELOCITY_FIELD_LONGITUDE = "longitude";
    public static final String TABLE_VELOCITY_FIELD_LATITUDE = "latitude";
    public static final String TABLE_VELOCITY_FIELD_VELOCITY = "velocity";
    /**
     * Unlike points, velocities keeps coordinates as numeric columns, and each row has its own
     * auto-incremented id.
     */
    private static final String SCRIPT_CREATE_TABLE_VELOCITY = "CREATE TABLE IF NOT EXISTS " + TABLE_VELOCITY
                                                                       + " ("
                                                                       + TABLE_VELOCITY_FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                                       + TABLE_VELOCITY_FIELD_LONGITUDE + " DOUBLE PRECISION NOT NULL, "
                                                                       + TABLE_VELOCITY_FIELD_LATITUDE + " DOUBLE PRECISION NOT NULL, "
                                                                       + TABLE_VELOCITY_FIELD_VELOCITY + " FLOAT NOT NULL );";
    //endregion
    private static DBAdapter instance;
    private Context context;
    private SQLiteHelper sqLiteHelper;

    //region CONSTRUCTOR
    private DBAdapter(Context context) {
        Log.e("DBAdapter", "Context: " + context.toString());
        this.context = context;
        // Building the helper does not open or create the database file. That happens on the first
        // openToRead or openToWrite call, which may then run onCreate or onUpgrade. A null factory
        // selects the default cursor type.
        sqLiteHelper = new SQLiteHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.e("DBAdapter", "sqLiteHelper: " + (sqLiteHelper == null? "NULL": sqLiteHelper.toString()));
    }
    //endregion

    //region GET INSTANCE
    public static DBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context);
        }
        return instance;
    }
    //endregion

    //region openToRead & openToWrite
    public SQLiteDatabase openToRead() throws SQLException {
        return sqLiteHelper.getReadableDatabase();
    }

    public SQLiteDatabase openToWrite() throws SQLException {
        return sqLiteHelper.getWritableDatabase();
    }

    /**
     * Closes any database the helper has open. A later open call opens it again.
     */
    public void close() {
        sqLiteHelper.close();
    }
    //endregion

    //region SQLiteHelper
    public class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            Log.e("SQLiteHelper()", "IN CONSTRUCTOR");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.e("onCreate DB", "SQLiteDatabase db: " + db.toString());
                db.execSQL(SCRIPT_CREATE_TABLE_ROUTES);
                db.execSQL(SCRIPT_CREATE_TABLE_ROUTE_POINTS);
            Log.e("onCreate DB", "BEFORE ");
            db.execSQL(SCRIPT_CREATE_TABLE_VELOCITY);
            Log.e("onCreate DB", "AFTER ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // newVersion is DATABASE_VERSION, currently 2, so any upgrade (for example from 1 to
            // 2) passes this check and creates whichever tables are missing. Tables that already
            // exist keep their old columns, because IF NOT EXISTS skips them.
            if (newVersion > 1) {
                Log.e("onUpgrade DB", "SQLiteDatabase db: " + db.toString());
                db.execSQL(SCRIPT_CREATE_TABLE_ROUTES);
                db.execSQL(SCRIPT_CREATE_TABLE_ROUTE_POINTS);
                Log.e("onCreate DB", "BEFORE ");
                db.execSQL(SCRIPT_CREATE_TABLE_VELOCITY);
                Log.e("onCreate DB", "AFTER ");
            }
        }
    }
    //endregion
}
