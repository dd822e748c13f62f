/*
 * Gives typed access to the app's settings in the private "dalmeno" SharedPreferences, one key per
 * setting. Each call to of builds a new wrapper over the application context. Writes use apply, so
 * they return before the value reaches storage. isOffline may also correct the stored offline
 * flag, and both it and setOffline pass the flag to Dalmeno. Coordinates are stored as strings.
 * The notification distances are stored in hundreds of metres.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.dalmeno.domain.Dalmeno;

/**
 * The app's settings and saved state, kept in its shared preferences.
 */
public class Preferences {
    private static final String NAME = "dalmeno";
    private static final String OFFLINE = "offline";
    private static final String ACCESS_TOKEN = "dalmeno_access_token";
    private static final String LAST_LOCATION_PROVIDER = "last_location_provider";
    private static final String LAST_LOCATION_LAT = "last_location_lat";
    private static final String LAST_LOCATION_LON = "last_location_lon";
    private static final String VOLUME = "volume";
    private static final String SECONDS_BEFORE_INSTRUCTION = "seconds_before_instruction";
    private static final String DISTANCE_FOR_FIRST_NOTIFICATION = "distance_for_first_notification";
    private static final String DISTANCE_FOR_CONTINUE_NOTIFICATION = "distance_for_continue_notification";
    private static final String OFFLINE_DATA_PROGRESS = "offline_data_progress";

    /**
     * The application context, so a wrapper that is kept does not hold an activity alive.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private Preferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static Preferences of(Context context) {
        // A null context falls back to the application from AppService.
        return new Preferences(context != null ? context.getApplicationContext() : AppService.getDalmenoApplication());
    }

    /**
     * Offline mode stays on only while usable offline data exists; the core follows this setting.
     */
    public boolean isOffline() {
        boolean offline = preferences.getBoolean(OFFLINE, false);
        // A stored true is kept only while OfflineDataProgress reports usable data. Otherwise the
        // flag is switched off and saved.
        if (offline && !OfflineDataProgress.of(context).isOfflineDataAvailable()) {
            offline = false;
            preferences.edit().putBoolean(OFFLINE, false).apply();
        }
        // Runs on every read, so the core's flag matches what this method returns.
        Dalmeno.setOffline(offline);
        return offline;
    }

    public void setOffline(boolean offline) {
        preferences.edit().putBoolean(OFFLINE, offline).apply();
        Dalmeno.setOffline(offline);
    }

    public String getDalmenoAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    public void setDalmenoAccessToken(String accessToken) {
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public Location getLastLocation() {
        // The saved latitude's presence decides everything. Without it the method returns null.
        if (!preferences.contains(LAST_LOCATION_LAT))
            return null;
        Location location = new Location(preferences.getString(LAST_LOCATION_PROVIDER, null));
        // Doubles are kept as strings, because SharedPreferences has no double type and a float
        // would lose precision.
        location.setLatitude(Double.parseDouble(preferences.getString(LAST_LOCATION_LAT, "0")));
        location.setLongitude(Double.parseDouble(preferences.getString(LAST_LOCATION_LON, "0")));
        return location;
    }

    public void setLastLocation(Location location) {
        if (location == null)
            return;
        // Provider, latitude and longitude are written in one edit, so they are always saved
        // together.
        preferences.edit()
                .putString(LAST_LOCATION_PROVIDER, location.getProvider())
                .putString(LAST_LOCATION_LAT, String.valueOf(location.getLatitude()))
                .putString(LAST_LOCATION_LON, String.valueOf(location.getLongitude()))
                .apply();
    }

    public int getVolume() {
        // With no saved value the volume is 100.
        return preferences.getInt(VOLUME, 100);
    }

    public void setVolume(int volume) {
        preferences.edit().putInt(VOLUME, volume).apply();
    }

    public int getSecondsBeforeInstruction() {
        return preferences.getInt(SECONDS_BEFORE_INSTRUCTION, AppConstants.SECONDS_BEFORE_ALARM);
    }

    public void setSecondsBeforeInstruction(int seconds) {
        preferences.edit().putInt(SECONDS_BEFORE_INSTRUCTION, seconds).apply();
    }

    /**
     * @return the distance in hundreds of metres
     */
    public int getDistanceForFirstNotification() {
        // The default is the metre constant divided by 100 with integer division: 1550 metres
        // would give 15.
        return preferences.getInt(DISTANCE_FOR_FIRST_NOTIFICATION, AppConstants.DISTANCE_FOR_FIRST_NOTIFICATION / 100);
    }

    public void setDistanceForFirstNotification(int distance) {
        preferences.edit().putInt(DISTANCE_FOR_FIRST_NOTIFICATION, distance).apply();
    }

    /**
     * @return the distance in hundreds of metres
     */
    public int getDistanceForContinueNotification() {
        return preferences.getInt(DISTANCE_FOR_CONTINUE_NOTIFICATION, AppConstants.MIN_DISTANCE_FOR_CONTINUE_NOTIFICATION / 100);
    }

    public void setDistanceForContinueNotification(int distance) {
        preferences.edit().putInt(DISTANCE_FOR_CONTINUE_NOTIFICATION, distance).apply();
    }

    public OfflineDataProgress getOfflineDataProgress() {
        // The progress is rebuilt from the JSON string saved under OFFLINE_DATA_PROGRESS.
        return OfflineDataProgress.fromJson(preferences.getString(OFFLINE_DATA_PROGRESS, null));
    }

    public void saveOfflineDataProgress() {
        // Saves whatever OfflineDataProgress.load returns, not a passed-in instance.
        preferences.edit().putString(OFFLINE_DATA_PROGRESS, OfflineDataProgress.load().toJson()).apply();
    }
}
