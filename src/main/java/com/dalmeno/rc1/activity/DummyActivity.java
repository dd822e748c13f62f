/*
 * Closes itself immediately on creation, so launching it shows no screen.
 */
package com.dalmeno.rc1.activity;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
