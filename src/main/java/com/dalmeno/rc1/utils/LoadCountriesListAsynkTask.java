/*
 * Loads the offline-data packages from the server in the background and calls getDataStatus on
 * OfflineDataProgress for each package code. It then hands the list to the listener on the UI
 * thread. If an exception occurs, the listener gets an empty list instead.
 */
package com.dalmeno.rc1.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.OfflineData;
import com.dalmeno.rc1.interfaces.LoadCountriesListener;
import com.dalmeno.web.dao.OfflineDataWdao;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the offline-data packages the server offers and lists each one's code in the offline-data progress.
 */
public class LoadCountriesListAsynkTask extends AsyncTask<Void, Void, List<OfflineData>> {
    private final Activity activity;
    private final LoadCountriesListener listener;

    public LoadCountriesListAsynkTask(Activity activity, LoadCountriesListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected List<OfflineData> doInBackground(Void... params) {
        try {
            List<OfflineData> available = new OfflineDataWdao(new OfflineData()).loadAvailable().toDomain();
            OfflineDataProgress progress = OfflineDataProgress.of(activity);
            // Called once per package, before the list is returned. The returned status is not
            // used.
            for (OfflineData offlineData : available)
                progress.getDataStatus(offlineData.getDataCode());
            return available;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(List<OfflineData> available) {
        // Runs on the UI thread. After a failure the listener receives an empty list rather than
        // null.
        listener.onLoadCountriesList(available);
    }
}
