package com.dalmeno.rc1;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import com.dalmeno.rc1.utils.DalmenoDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's download service, which Robolectric does not run: a download is fetched when a test says so, into
 * the app's Dalmeno folder under the name the request gives, and its file is told by its local file name.
 */
@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {

    /** A request's file may go to any folder of the external storage, as the app's target SDK lets it. */
    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowRequest {
        @RealObject
        private DownloadManager.Request real;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The file goes to external storage, then dirType, then subPath; file() keeps only the
            // last segment of that path.
            setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
            return real;
        }
    }

    /**
     * Ids enqueued since the last completeAll, in order.
     */
    private final java.util.List<Long> pending = new java.util.ArrayList<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        // super keeps the request, so getRequest(id) finds it later.
        long id = super.enqueue(request);
        pending.add(id);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_URI});
        // Only ids named in the query get rows; an id with no request is skipped.
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                ShadowRequest shadow = Shadow.extract(request);
                // The local file name given is the one completeAll writes, so the app reads what
                // was fetched.
                cursor.addRow(new Object[] {id, shadow.getStatus(), file(shadow).getPath(), shadow.getUri().toString()});
            }
        }
        return cursor;
    }

    private static File file(ShadowRequest request) {
        // The folder part of the destination is dropped; the file always lands in the Dalmeno
        // folder.
        return new File(DalmenoDirectory.getInstance().getPath(), request.getDestination().getLastPathSegment());
    }

    /**
     * Does the download service's part for every download asked for: fetches it into its file, marks it done and
     * says so; a transformation may change the bytes on the way, as a broken connection would.
     */
    public static void completeAll(Context context, java.util.function.UnaryOperator<byte[]> transfer) throws Exception {
        HostDownloads downloads = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id : downloads.pending) {
            ShadowRequest request = Shadow.extract(downloads.getRequest(id));
            // This fetches the URI over the real network. A failure throws before pending is
            // cleared, so every id stays pending.
            try (InputStream in = new URL(request.getUri().toString()).openStream();
                 FileOutputStream out = new FileOutputStream(file(request))) {
                out.write(transfer.apply(in.readAllBytes()));
            }
            // The status is set after the file is written, so a query run by a receiver sees a
            // complete file.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Cleared after the loop, since removing inside the for-each would throw
        // ConcurrentModificationException.
        downloads.pending.clear();
        // Runs the broadcast's receivers before returning.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
