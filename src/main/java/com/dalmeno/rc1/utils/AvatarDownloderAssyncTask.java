/*
 * Downloads the image at the URL passed as the task's first argument on a background thread,
 * decodes it into a Bitmap and hands it to the listener on the UI thread. A 301, 302 or 303 answer
 * is followed by hand for one hop only, with any Set-Cookie value sent as the Cookie header of the
 * second request. Any caught failure delivers null to the listener.
 */
package com.dalmeno.rc1.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dalmeno.rc1.interfaces.LoginListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AvatarDownloderAssyncTask extends AsyncTask<String, Void, Bitmap> {
    LoginListener activity;

    public AvatarDownloderAssyncTask(LoginListener activity) {
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url[0]).openConnection();
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            // This static call changes the default for every HttpURLConnection created later in
            // the process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            // Reading the status sends the request, so a 3xx code here means the connection did
            // not follow the redirect itself.
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                //redirect
                String redirectUrl = connection.getHeaderField("Location");
                String cookies = connection.getHeaderField("Set-Cookie");
                connection.disconnect();
                // Only one hop is made; a second redirect response is read and decoded as if it
                // were the image.
                connection = (HttpURLConnection) new URL(redirectUrl).openConnection();
                connection.setRequestProperty("Cookie", cookies);
                connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
            }
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // decodeStream returns null when the bytes are not a decodable image, so the listener
            // can get null even after a successful request.
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (MalformedURLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread and receives whatever doInBackground returned.
        activity.onImageDownloaded(bitmap);
    }
}
