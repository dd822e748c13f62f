/*
 * A background task whose only work is logging, once on construction and once when doInBackground
 * runs.
 */
package com.dalmeno.rc1.utils;

import android.os.AsyncTask;
import android.util.Log;

public class Play2 extends AsyncTask<Void, Void, Void>{
	public Play2(){
		Log.e("Play2", "CONSTRUCTOR");
	}
	@Override
	protected Void doInBackground(Void... arg0) {
		Log.e("Play2", "doIn");
		return null;
	}
}
