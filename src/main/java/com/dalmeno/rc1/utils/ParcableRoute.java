/*
 * A Parcelable with no fields: writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so every object restored through CREATOR carries no data from the one that was written.
 */
package com.dalmeno.rc1.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcableRoute implements Parcelable {

    public static final Creator<ParcableRoute> CREATOR = new Creator<ParcableRoute>() {
        @Override
        public ParcableRoute createFromParcel(Parcel in) {
            return new ParcableRoute(in);
        }

        @Override
        public ParcableRoute[] newArray(int size) {
            return new ParcableRoute[size];
        }
    };

    public ParcableRoute(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
