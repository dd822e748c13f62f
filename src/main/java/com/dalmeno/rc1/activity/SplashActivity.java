/*
 * Shows the splash screen while two startup jobs run: an offline-data availability check done by
 * OfflineDataService, and a background token refresh that signs the user in when the device is
 * online and an access token is stored. The service's broadcast sets isCheckerDone through
 * onAvailabilityChecked. A handler polls that flag every 1500 ms and opens MainActivity_ once it
 * is set, waiting at most two polls (about 3 seconds) because the first unsuccessful poll sets the
 * flag itself.
 */
package com.dalmeno.rc1.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.service.OfflineDataService;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.web.Response;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends Activity {

	/**
	 * Set by the availability broadcast or by the first poll that finds it unset; read on the main
	 * thread by the delayed runnable.
	 */
	private final AtomicBoolean isCheckerDone = new AtomicBoolean(false);
	private Handler handler;
	private final BroadcastReceiver onAvailabilityChecked = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCheckerDone.set(true);
			Preferences.of(SplashActivity.this).isOffline();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		// Registered before the check service is started, so that a fast reply is not missed.
		registerReceiver(onAvailabilityChecked, new IntentFilter(OfflineDataProgress.ACTION_OFFLINE_DATA_AVAILABILITY_CHECKED));
		
		setContentView(R.layout.activity_splash);

		TextView versionTextView = (TextView)findViewById(R.id.splash_version_textview);
		versionTextView.setText("v1.9.10");

		// check whether offline data is available
		startService(new Intent(this, OfflineDataService.class).setAction(OfflineDataService.ACTION_CHECK));
		
		String dalmenoAccessToken = Preferences.of(this).getDalmenoAccessToken();
		// The token is sent to the background task as params[0]; a response other than OK leaves
		// the user signed out, and the result is not waited for before moving on.
		if (AppService.isOnline(this, null) && dalmenoAccessToken != null) {
			new AsyncTask<String, Void, Void>() {

				@Override
				protected Void doInBackground(String... params) {
					Response<Token> response = Token.web().load(params[0]);
					if (response.getStatusCode() == Response.OK) {
						Token t = response.toDomain();
						User.signIn(t);
					}
					return null;
				}

			}.execute(dalmenoAccessToken);
		}


		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example: with no broadcast, the poll at 1500 ms sets the flag and reposts, and
				// the poll at 3000 ms opens the main screen.
				if (isCheckerDone.get()) {
					startActivity(new Intent(getApplicationContext(), MainActivity_.class));
					finish();
				} else {
					isCheckerDone.set(true);
					handler.postDelayed(this, 1500);
				}
			}
		}, 1500);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(onAvailabilityChecked);
		// Removes pending polls so that a destroyed activity never starts MainActivity_ or calls
		// finish.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
