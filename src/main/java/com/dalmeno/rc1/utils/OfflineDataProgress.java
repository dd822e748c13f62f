/*
 * Keeps a process-wide map from offline package codes to their download status, plus which ready
 * package is active, and persists both as JSON through Preferences. of(context) must run first: it
 * restores the singleton from Preferences and stores the context that flush() needs, while load()
 * returns null until of() has run. getActiveCode() and setActiveCode() both fall back to the first
 * package at VERIFYING or later, and the getter also points the Dalmeno offline directory at that
 * package's folder.
 */
package com.dalmeno.rc1.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Dalmeno;
import com.dalmeno.rc1.models.DataStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class OfflineDataProgress {
    public static final String ACTION_PACKAGES_CHECKED = "com.dalmeno.offlinedata.ACTION_PACKAGES_CHECKED";
    public static final String ACTION_OFFLINE_DATA_PROGRESS_UPDATED = "com.dalmeno.offlinedata.OFFLINE_DATA_PROGRESS_UPDATED";
    public static final String ACTION_OFFLINE_DATA_AVAILABILITY_CHECKED = "com.dalmeno.offlinedata.OFFLINE_DATA_AVAILABILITY_CHECKED";
    private static OfflineDataProgress instance;

    private final Map<String, DataStatus> entries = new HashMap<>();
    private Context context;
    private String activeCode;

    private OfflineDataProgress() {

    }

    public Set<String> getCodes() {
        return entries.keySet();
    }

    public DataStatus getDataStatus(String code) {
        DataStatus dataStatus = entries.get(code);
        // An unknown code is recorded as NOT_DOWNLOADED and saved right away, so a plain lookup
        // can change persisted state.
        if (dataStatus == null) {
            dataStatus = DataStatus.NOT_DOWNLOADED;
            this.entries.put(code, dataStatus);
            flush();
        }
        return dataStatus;
    }

    public void setStatus(String code, DataStatus dataStatus) {
        this.entries.put(code, dataStatus);
        flush();
    }

    public boolean isOfflineDataAvailable() {
        for (String s : entries.keySet()) {
            // A package counts as available from VERIFYING onward, which relies on the declaration
            // order of the DataStatus constants.
            if (entries.get(s).ordinal() >= DataStatus.VERIFYING.ordinal())
                return true;
        }
        return false;
    }

    public synchronized void flush() {
        // Until of() has supplied a context, changes stay in memory only.
        if (context != null)
            Preferences.of(context).saveOfflineDataProgress();
    }

    public static OfflineDataProgress load() {
        return instance;
    }

    public static OfflineDataProgress of(Context context) {
        if (instance == null)
            instance = Preferences.of(context).getOfflineDataProgress();
        instance.context = context;
        return instance;
    }

    public String getActiveCode() {
        String first = null;
        boolean hasValid = false;
        for (String s : entries.keySet()) {
            if (entries.get(s).ordinal() >= DataStatus.VERIFYING.ordinal()) {
                if (first == null)
                    first = s;
                if (s.equals(activeCode))
                    hasValid = true;
            }
        }
        // If the stored code is missing or no longer at VERIFYING or later, the first such code in
        // HashMap iteration order replaces it, or null when none qualifies.
        if (!hasValid)
            activeCode = first;
        // Reading the active code also redirects the offline directory to the package's subfolder
        // under the app directory; a fallback chosen above is not flushed here.
        if (activeCode != null)
            Dalmeno.setOfflineDirectoryPath((new File(DalmenoDirectory.getInstance().getPath(), activeCode)).getAbsolutePath());
        return activeCode;
    }

    public void setActiveCode(String activeCode) {
        // Null, empty or unchanged codes leave the state untouched and skip the save.
        if (activeCode == null || activeCode.isEmpty())
            return;
        if (this.activeCode != null && this.activeCode.equals(activeCode))
            return;
        String first = null;
        for (String s : entries.keySet()) {
            if (entries.get(s).ordinal() >= DataStatus.VERIFYING.ordinal()) {
                if (first == null)
                    first = s;
                if (s.equals(activeCode)) {
                    this.activeCode = activeCode;
                    flush();
                    return;
                }
            }
        }
        // The requested code is not ready, so the first ready code, or null, becomes active
        // instead.
        this.activeCode = first;
        flush();
    }

    public String toJson() {
        JSONObject jsonObject;
        String json = null;
        try {
            jsonObject = new JSONObject();
            // The active code shares the object with the package entries under a reserved key,
            // which fromJson skips when it rebuilds the map.
            jsonObject.put("activeCode", activeCode);
            for (String code : entries.keySet()) {
                jsonObject.put(code, entries.get(code));
            }
            json = jsonObject.toString();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        Log.e("OfflineDataProgress", "saving -> " + json);
        return json;
    }

    public static OfflineDataProgress fromJson(String json) {
        OfflineDataProgress offlineDataProgress = new OfflineDataProgress();
        Log.e("OfflineDataProgress", "restoring -> " + json);
        // Null or empty input yields an empty progress with no active code; a malformed entry
        // stops parsing but keeps the entries read before it.
        if (json != null && !json.isEmpty())
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (!jsonObject.isNull("activeCode"))
                    offlineDataProgress.activeCode = jsonObject.getString("activeCode");
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String code = it.next();
                    if (code.equals("activeCode"))
                        continue;
                    offlineDataProgress.entries.put(code, DataStatus.valueOf(jsonObject.getString(code)));
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        return offlineDataProgress;
    }
}
