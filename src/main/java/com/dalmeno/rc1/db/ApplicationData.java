/*
 * Keeps the most recently constructed application object in a static field so getContext can
 * return it without a context being passed in, constructing one if none exists.
 */
package com.dalmeno.rc1.db;

import android.app.Application;
import android.content.Context;

public class ApplicationData extends Application {
    private static ApplicationData instance = null;

    public ApplicationData() {
        super();
        instance = this;
    }

    public static Context getContext() {
        if (instance == null) {
            instance = new ApplicationData();
        }
        return instance;
    }


}
