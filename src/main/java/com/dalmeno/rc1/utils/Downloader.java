/*
 * Wraps Android's DownloadManager. downloadZip enqueues a download and returns its id, and
 * checkStatus and getNameById use that id to look up the same download row. Each method fetches
 * the system service again from the stored Context, and no other state is kept between calls.
 */
package com.dalmeno.rc1.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Downloader {
    private final Context context;

    private Downloader(Context c) {
        context = c;
    }

    /**
     * Static factory, and the only way to get an instance because the constructor is private.
     */
    public static Downloader of(Context c) {
        return new Downloader(c);
    }

    public long downloadZip(String link, String fileName, String dataName) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(dataName);
        request.setDescription(dataName + " data is downloading.");
        // The file lands in a "Dalmeno" folder of public external storage as fileName plus
        // ".zip.part", e.g. "roads" becomes "roads.zip.part". getNameById later returns this local
        // path.
        request.setDestinationInExternalPublicDir("/Dalmeno/", fileName + ".zip.part");
        // Hidden from the system Downloads list, while the notification below stays visible during
        // the transfer.
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        return downloadManager.enqueue(request);
    }

    public int checkStatus(long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        // An id with no matching row, e.g. an unknown or removed download, is reported as
        // STATUS_FAILED, so callers treat it as a failure.
        if (cursor.moveToFirst())
            return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        else
            return DownloadManager.STATUS_FAILED;
    }

    public String getNameById(long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        // Returns null when no row matches the id.
        if (cursor.moveToFirst())
            return cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        else
            return null;
    }
}
