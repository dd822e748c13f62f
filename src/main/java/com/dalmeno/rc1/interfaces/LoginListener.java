/*
 * Callbacks for sign-in changes, refreshing personal statistics and receiving a downloaded image.
 */
package com.dalmeno.rc1.interfaces;

import android.graphics.Bitmap;

public interface LoginListener {
    public void onChangeLogin(boolean isSignedIn);
    public void changeMyStatistic();
    public void onImageDownloaded(Bitmap bitmap);
}
