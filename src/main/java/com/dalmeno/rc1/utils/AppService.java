/*
 * Static helpers for a navigation app. They check connectivity and can show a "no internet"
 * snackbar, pick a last known location, and turn distances and durations into localized strings.
 * They also play a turn alarm at the user's volume, map instruction codes to arrow icons, and
 * build search and route-history list models from server data, the local "points" table or an
 * offline POI file. The only shared state is the static application reference:
 * `setDalmenoApplication` must run before `playAlarmBeforeTurn`, which reads the volume level from
 * it.
 */
package com.dalmeno.rc1.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Geocode;
import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.db.DBAdapter;
import com.dalmeno.rc1.mapsforge.poi.DalmenoPoiPersistenceManagerFactory;
import com.dalmeno.rc1.models.RouteHistoryListViwObject;
import com.dalmeno.rc1.models.RouteHistoryObject;
import com.dalmeno.rc1.models.SearchListObject;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.storage.ExactMatchPoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;

@SuppressLint("SimpleDateFormat")
public class AppService {
	/**
	 * Read without a null check by `playAlarmBeforeTurn`, so it has to be set through
	 * `setDalmenoApplication` before any alarm is played.
	 */
	private static DalmenoApplication dalmenoApplication;

	/**
	 * Returns the system navigation bar size in pixels, or 0 when the device has both a hardware
	 * back key and a hardware home key, or when the system has no matching dimension resource.
	 */
	public static int getNavigationBarHeight(Context context) {
		int result = 0;
		ViewConfiguration
				.get(context).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_HOME);

		if (!hasBackKey || !hasHomeKey) {
			// this device has a navigation bar
			Resources resources = context.getResources();
			int orientation = resources.getConfiguration().orientation;
			int resourceId = 0;
			// Tablets read a landscape height in landscape, while phones read the bar's width in
			// landscape; both read the plain height in portrait.
			if (isTablet(context)) {
				resourceId = resources
						.getIdentifier(
								orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
										: "navigation_bar_height_landscape",
								"dimen", "android");
			} else {
				resourceId = resources
						.getIdentifier(
								orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
										: "navigation_bar_width",
								"dimen", "android");
			}
			// `getIdentifier` returns 0 for an unknown resource name, so `result` stays 0 in that
			// case.
			if (resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	public static boolean isTablet(Context context) {
		// Masks out the screen-size bits of `screenLayout`; both large and extra-large screens
		// count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * return type name of the active connection
	 * 
	 * @param context
	 * @return type of connection, or an empty string when not connected
	 */
	public static String connectionType(Context context) {
		// Stays empty when there is no active network or it is not connected; otherwise the
		// platform's type name is returned.
		String type = "";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (info.isConnected()) {
				return info.getTypeName();
			}
		}
		return type;
	}

	/**
	 * Same check as the three-argument form, with the snackbar enabled.
	 */
	public static boolean isOnline(Context context, Activity activity) {
		return isOnline(context, activity, true);
	}

	/**
	 * A null context reports offline without any message. The snackbar is only shown when
	 * `showDial` is true and an activity is given, and it is anchored to that activity's view with
	 * id `main`.
	 */
	public static boolean isOnline(Context context, Activity activity,
			boolean showDial) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check
		// if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			if (showDial && activity != null) {
				Snackbar snackbar = Snackbar.make(
						activity.findViewById(R.id.main), context
								.getResources().getString(
										R.string.no_internet_connection),
						Snackbar.LENGTH_LONG);
				TextView snackbarText = ((TextView) snackbar.getView()
						.findViewById(R.id.snackbar_text));
				// The `setTextAppearance(int)` overload exists only from API 23, so older releases
				// use the overload that takes a context.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					snackbarText.setTextAppearance(context,
							android.R.style.TextAppearance_Medium);
				} else {
					snackbarText
							.setTextAppearance(android.R.style.TextAppearance_Medium);
				}
				snackbar.getView().setBackgroundColor(
						activity.getResources()
								.getColor(R.color.rate_1));
				snackbarText.setTextColor(Color.WHITE);
				snackbarText.setGravity(Gravity.CENTER);
				snackbar.show();
			}
			return false;
		}
	}

	/**
	 * Uses the same pattern and default locale as `getDateTimeFromString`, so its output parses
	 * back only while the locale, and with it the spelled-out month name, stays the same.
	 */
	public static String getDateTime() {
		SimpleDateFormat dateFormatIn = new SimpleDateFormat(
				"dd MMMM yyyy HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormatIn.format(date);
	}

	public static Date getDateTimeFromString(String dateStringP) {
		Log.d("mapRotation", "dateString: " + dateStringP);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss",
				Locale.getDefault());
		Date resultdate = null;

		try {
			// A string that does not match the pattern leaves `resultdate` null, and callers
			// receive null.
			resultdate = sdf.parse(dateStringP);
		} catch (ParseException e) {
			Crashlytics.logException(e);
			Log.d("mapRotation", "Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return resultdate;
	}

	/**
	 * Picks the most accurate fix among those with a timestamp above 100 ms. Fixes with a
	 * timestamp below 100 are used only while no accurate fix has been picked, and then the latest
	 * of them wins. Example: gps at time 5000 with accuracy 20 and network at time 6000 with
	 * accuracy 50 gives gps, because accuracy ranks before age. Returns null when no provider has
	 * a fix.
	 */
	static public Location getLastLocation(LocationManager liveLocationManager,
			List<String> providers) {

		Log.d("mapRotation", "Providers: " + providers.toString());

		Location bestLocationResult = null;
		long biggestTime = 0;
		float bestAccuracy = Float.MAX_VALUE;
		for (String p : providers) {
			Location l = liveLocationManager.getLastKnownLocation(p);
			if (l != null) {
				float accuracy = l.getAccuracy();
				long time = l.getTime();
				// A timestamp of exactly 100 matches neither branch and is ignored.
				if (time > 100
						&& accuracy < bestAccuracy) {
					bestLocationResult = l;
					bestAccuracy = accuracy;
					biggestTime = time;
				} else if (time < 100
						&& bestAccuracy == Float.MAX_VALUE && time > biggestTime) {
					biggestTime = time;
					bestLocationResult = l;
				}
			}
		}
		if (bestLocationResult != null)
			Log.d("mapRotation",
					"bestLocationResult: Accuracy: "
							+ bestLocationResult.getAccuracy()
							+ ", time: "
							+ new Date(bestLocationResult.getTime())
									.toLocaleString());
		return bestLocationResult;
	}

	/**
	 * Example for hours = 0.05: the minutes branch gives 3.0000000000000004 minutes, so "3", and
	 * about 2.6e-14 seconds, which rounds to "00". The result is "3 <minute_small> 00
	 * <second_small>".
	 */
	public static String getTimeToNextInstructionInString(double hours,
			Context context) {
		// count time to drive straight to next street, in hours
		String timeResultStringRes = "";
		String result = String.valueOf(hours);
		Log.d("mapRotation", "hours: " + hours + ", timeString: " + result);
		if (hours >= 1) {
			Log.d("mapRotation", "hours >= 1");
			// whole minutes, so that 59.6 minutes carry to the next hour
			hours = Math.round(hours * 60) / 60.0;
			result = String.valueOf(hours);
			// The whole hours are the characters before the decimal point of the double's text
			// form.
			String hourInstructionString = result.substring(0,
					result.indexOf("."));
			double minutesInstruction = (hours * 60)
					- (Integer.valueOf(hourInstructionString) * 60);
			BigDecimal bd = new BigDecimal(minutesInstruction);
			bd = bd.setScale(0, RoundingMode.HALF_UP);
			String minutesInstructionString = String.valueOf(bd.doubleValue());
			minutesInstructionString = minutesInstructionString.substring(0,
					minutesInstructionString.indexOf("."));
			// pad with "0" to be 02 min not 2
			if (minutesInstructionString.length() == 1) {
				minutesInstructionString = "0" + minutesInstructionString;
			}
			timeResultStringRes = hourInstructionString
					+ " "
					+ context.getResources().getString(R.string.hours_small_full)
					+ " "
					+ minutesInstructionString
					+ " "
					+ context.getResources()
							.getString(R.string.minute_small);
		} else if (hours * 60 >= 1) {
			Log.d("mapRotation", "minutes: hours*60 >= 1");
			result = String.valueOf((60 * hours));
			String minutesInstructionString = result.substring(0,
					result.indexOf("."));
			double secondInstruction = ((hours * 60) * 60)
					- (Integer.valueOf(minutesInstructionString) * 60);
			BigDecimal bd = new BigDecimal(secondInstruction);
			bd = bd.setScale(0, RoundingMode.HALF_UP);
			String secondInstructionString = String.valueOf(bd.doubleValue());
			secondInstructionString = secondInstructionString.substring(0,
					secondInstructionString.indexOf("."));
			// pad with "0" to be 02 sec not 2
			if (secondInstructionString.length() == 1) {
				secondInstructionString = "0" + secondInstructionString;
			}
			timeResultStringRes = minutesInstructionString
					+ " "
					+ context.getResources().getString(R.string.minute_small)
					+ " "
					+ secondInstructionString
					+ " "
					+ context.getResources()
							.getString(R.string.second_small);
		} else if ((hours * 60 * 60) >= 1) {
			Log.d("mapRotation", "seconds: hours*60*60 >= 1");
			result = String.valueOf(60 * hours * 60);
			result = result.substring(0, result.indexOf("."));
			timeResultStringRes = result
					+ " "
					+ context.getResources()
							.getString(R.string.second_small);
		} else {
			timeResultStringRes = 1
					+ " "
					+ context.getResources()
							.getString(R.string.second_small);
		}
		return timeResultStringRes;
	}

	/**
	 * Codes without their own icon decode the notification icon, because
	 * `getInstructionResourceId` falls back to it.
	 */
	public static Bitmap getInstructionBitmap(Context c, int instruction) {
		Resources resources = c.getResources();
		int resourceId = getInstructionResourceId(instruction);
		return BitmapFactory.decodeResource(resources, resourceId);
	}

	/**
	 * Sets the device-wide alarm stream volume from the user's percentage and then plays the sound
	 * once on that stream. The volume change is not undone after playback.
	 */
	public static void playAlarmBeforeTurn(Context c, Uri uri) {
		// 0 - 100%
		int userAlarmLevel = dalmenoApplication.getVolumeLevel();

		final MediaPlayer mPlayAlarmPlayer = new MediaPlayer();
		try {
			mPlayAlarmPlayer.setDataSource(c, uri);
		} catch (IOException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			mPlayAlarmPlayer.release();
			return;
		}
		final AudioManager audioManager = (AudioManager) c
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolumeLevel = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Truncates toward zero. Example: a stream maximum of 7 and a level of 50 gives (int) 3.5
		// = 3. Any level below 100/7 (about 14 here) gives 0.
		int currentSettedVolume = (int) (maxVolumeLevel * (userAlarmLevel / 100f));
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				currentSettedVolume, 0);
		// Every early return releases the player, so no `MediaPlayer` is left open on a failed or
		// silent call.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0) { // if volume is 0 just return
			mPlayAlarmPlayer.release();
			return;
		}
		mPlayAlarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mPlayAlarmPlayer.setLooping(false);
		// The listener releases the player after one play-through, so each call cleans up its own
		// player.
		mPlayAlarmPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mPlayAlarmPlayer.stop();
						mPlayAlarmPlayer.release();
					}
				});
		try {
			// `prepare()` runs synchronously on the calling thread before `start()`.
			mPlayAlarmPlayer.prepare();
		} catch (IOException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			mPlayAlarmPlayer.release();
			return;
		}
		mPlayAlarmPlayer.start();
	}

	// maps a turn instruction code to its arrow icon
	public static int getInstructionResourceId(int instruction) {
		// Codes -3 to 3 map to icons 01 to 07, and codes 4 and 5 map to icons 09 and 10.
		// `Instruction.USE_ROUNDABOUT` must be a compile-time constant different from those codes,
		// or the switch does not compile.
		int resourceId = R.drawable.notification_icon;
		switch (instruction) {
		case -3:
			resourceId = R.drawable.ico_arrow2_01;
			break;
		case -2:
			resourceId = R.drawable.ico_arrow2_02;
			break;
		case -1:
			resourceId = R.drawable.ico_arrow2_03;
			break;
		case 0:
			resourceId = R.drawable.ico_arrow2_04;
			break;
		case 1:
			resourceId = R.drawable.ico_arrow2_05;
			break;
		case 2:
			resourceId = R.drawable.ico_arrow2_06;
			break;
		case 3:
			resourceId = R.drawable.ico_arrow2_07;
			break;
		case 4:
			resourceId = R.drawable.ico_arrow2_09;
			break;
		case 5:
			resourceId = R.drawable.ico_arrow2_10;
			break;
		case Instruction.USE_ROUNDABOUT:
			resourceId = R.drawable.ico_arrow4_08;
			break;

		default:
			resourceId = R.drawable.notification_icon;
			break;
		}
		return resourceId;
	}

	public static int getProgresForHorisontalPrBar(double allDistance,
			double needToDrive) {
		// Percentage of the route still to drive, truncated. Example: 3000 of 12000 gives 25. An
		// `allDistance` of 0 gives Infinity, which casts to `Integer.MAX_VALUE`, or NaN, which
		// casts to 0.
		int result = (int) ((needToDrive * 100) / allDistance);
		Log.d("mapRotation", "progress: " + result + ", allDistance: "
				+ allDistance + ", distanceToFinish: " + needToDrive);
		return result;
	}

	public static String getDistanceForListView(double distanceMeters,
			Context c) {
		String result = "";
		// Below 1 km whole meters are truncated (856.7 gives "856"). From 1 to 10 km one decimal
		// is rounded half-up (2360 gives "2.4"). From 10 km whole kilometers are rounded (12600
		// gives "13"). `BigDecimal(double)` keeps the exact binary value, so a printed .5 may
		// round down.
		double distanceKm = distanceMeters / 1000;
		if (distanceKm < 1) {
			result = String.valueOf(distanceMeters);
			result = result.substring(0, result.indexOf("."));
			result = result + " " + c.getResources().getString(R.string.meters_small);
		} else if (distanceKm < 10) {
			BigDecimal bd = new BigDecimal(distanceKm);
			bd = bd.setScale(1, RoundingMode.HALF_UP);
			result = String.valueOf(bd.doubleValue());
			result = result + " " + c.getResources().getString(R.string.km_small);
		} else {
			BigDecimal bd = new BigDecimal(distanceKm);
			bd = bd.setScale(0, RoundingMode.HALF_UP);
			result = String.valueOf(bd.doubleValue());
			result = result.substring(0, result.indexOf("."));
			result = result + " " + c.getResources().getString(R.string.km_small);
		}
		return result;
	}

	public static String getKMorMforNavigator(double distanceMeters,
			Context c) {
		// Uses the same 1 km threshold as `getDistanceValueForNavigator`, so the unit label
		// matches the number it is shown with.
		String result = "";
		double distanceKm = distanceMeters / 1000;
		if (distanceKm < 1) {
			result = c.getResources().getString(R.string.meters_big);
		} else if (distanceKm < 10) {			
			result = c.getResources().getString(R.string.km_big);
		} else {
			result = c.getResources().getString(R.string.km_big);
		}
		return result;
	}

	/**
	 * Same numbers as `getDistanceForListView` but without the unit, which `getKMorMforNavigator`
	 * supplies.
	 */
	public static String getDistanceValueForNavigator(double distanceMeters
			) {
		String resultStr = "";
		BigDecimal bd;
		double distanceKm = distanceMeters / 1000;
		if (distanceKm < 1) {
			resultStr = String.valueOf(distanceMeters);
			resultStr = resultStr.substring(0, resultStr.indexOf("."));
		} else if (distanceKm < 10) {
			bd = new BigDecimal(distanceKm);
			bd = bd.setScale(1, RoundingMode.HALF_UP);
			resultStr = String.valueOf(bd.doubleValue());
		} else {
			bd = new BigDecimal(distanceKm);
			bd = bd.setScale(0, RoundingMode.HALF_UP);
			resultStr = String.valueOf(bd.doubleValue());
			resultStr = resultStr.substring(0, resultStr.indexOf("."));
		}
		return resultStr;
	}

	public static String getTimeForListView(long millis,
			Context c) {
		String result = "";
		// Minutes are truncated and hours wrap at 24, so 25 h shows as 1. Example: 5,400,000 ms
		// gives hour 1 and minute 30, so "1.30 <hours_small>".
		long min = (millis / (60 * 1000)) % 60;
		long hour = (millis / (60 * 60 * 1000)) % 24;
		Log.d("iniitFromInstruction", "hour: " + hour + ", minute: " + min);
		if (hour > 0) {
			result = String.valueOf(hour) + "." + String.format(Locale.ENGLISH, "%02d", min) + " "
					+ c.getResources().getString(R.string.hours_small);
		} else {
			result = String.valueOf(min) + " " + c.getResources().getString(R.string.minute_small);
		}
		return result;
	}

	public static String getArrivelTimeForNavigator(long currentMillis
			) {
		// Converts in the device's default time zone and zero-pads both fields, so 8:05 becomes
		// "08:05".
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentMillis);
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		String result = "";
		String hourStr = String.valueOf(h);
//		add "0" to be 08 not 8
		if (hourStr.length() == 1) {
			hourStr = "0" + hourStr;
		}
		String minutesStr = String.valueOf(m);
//		add "0" to be 08 min not 8
		if (minutesStr.length() == 1) {
			minutesStr = "0" + minutesStr;
		}
		result = hourStr + ":" + minutesStr; 
		return result;
	}

	public static String getTimeSpentForRoute(Context c, long millis) {
		Log.d("mapRotation", "getTimeSpentForRoute: millis = " + millis);
		String result = "";
		// All three parts are always shown, unpadded, and hours wrap at 24 as in the other
		// duration formatters.
		long hour = (millis / (60 * 60 * 1000)) % 24;
		long minute = (millis / 60000) % 60;
		long second = (millis / 1000) % 60;
		Log.d("mapRotation", "getTimeSpentForRoute: hour: " + hour
				+ " min: " + minute + " sec: " + second);
		result = String.valueOf(hour) + " " + c.getResources().getString(R.string.hours_small_full) + " " + String.valueOf(minute) + " "
				+ c.getResources().getString(R.string.minute_small) + " " + String.valueOf(second) + " "
				+ c.getResources().getString(R.string.second_small);
		return result;
	}

	public static String getTimeForNavigator(long millis,
			Context c) {
		String result = "";
		// Like `getTimeForListView`, but it uses the full hour word and leaves the minutes
		// unpadded.
		long min = (millis / (60 * 1000)) % 60;
		long hour = (millis / (60 * 60 * 1000)) % 24;
		Log.d("iniitFromInstruction", "hour: " + hour + ", minute: " + min);
		if (hour > 0) {
			result = String.valueOf(hour) + " " + c.getResources().getString(R.string.hours_small_full) + " " + String.valueOf(min) + " " + c.getResources().getString(R.string.minute_small);
		} else {
			result = String.valueOf(min) + " " + c.getResources().getString(R.string.minute_small);
		}
		return result;
	}

	/**
	 * Each name is split at its first comma. Example: "Main St 5, Springfield" gives the private
	 * name "Main St 5" and the trimmed secondary name "Springfield". A name without a comma gives
	 * an empty secondary name.
	 */
	public static List<SearchListObject> initListOfAddressObjectFromServer(
			List<RouteInfo.Point> addresses) {
		List<SearchListObject> resultList = new ArrayList<SearchListObject>();
		if (addresses.isEmpty()) {
			return resultList;
		}
		for (int i = 0; i < addresses.size(); i++) {
			String address = addresses.get(i).getName();
			String privateName = "";
			String secondaryName = "";
			SearchListObject s = new SearchListObject();
			// init privateName and secondaryName
			if (address.indexOf(",") == -1) {
				privateName = address;
				secondaryName = "";
				s.setPrivateName(privateName);
				s.setSecondaryName(secondaryName);
			} else {
				privateName = address.substring(0, address.indexOf(","));
				secondaryName = address.substring(address.indexOf(",") + 1)
						.trim();
				s.setPrivateName(privateName);
				s.setSecondaryName(secondaryName);
			}
			// init coordinates.
			s.setCoordinate(addresses.get(i).getPoint());
			s.setEnvelope(new Envelope());
			resultList.add(s);
		}
		return resultList;
	}

	/**
	 * Reads every row of the `points` table with the given id into list entries, split the same
	 * way as the server names. Any exception is logged and the entries collected so far are
	 * returned.
	 */
	public static List<SearchListObject> initListOfAddressObjects(int id,
			Context c) {
		List<SearchListObject> resultList = new ArrayList<SearchListObject>();

		DBAdapter db = DBAdapter.getInstance(c);
		SQLiteDatabase database = null;
		try {
			database = db.openToRead();
			// get From DB
			Cursor cursor = database.query("points", null,
					"id=?", new String[] { String.valueOf(id) },
					null, null, null);
			String address = "";
			String longitude = "";
			String latitude = "";
			String privateName = "";
			String secondaryName = "";
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					address = cursor.getString(cursor
							.getColumnIndex("address"));
					SearchListObject s = new SearchListObject();
					// init privateName and secondaryName
					if (address.indexOf(",") == -1) {
						privateName = address;
						secondaryName = "";
						s.setPrivateName(privateName);
						s.setSecondaryName(secondaryName);
					} else {
						privateName = address.substring(0, address.indexOf(","));
						secondaryName = address.substring(
								address.indexOf(",") + 1).trim();
						s.setPrivateName(privateName);
						s.setSecondaryName(secondaryName);
					}
					// init coordinates.
					longitude = cursor.getString(cursor
							.getColumnIndex("longitude"));
					latitude = cursor.getString(cursor
							.getColumnIndex("latitude"));
					// JTS `Coordinate` takes x then y, so longitude goes first. A malformed number
					// throws `NumberFormatException`, which is caught as an
					// `IllegalArgumentException`.
					s.setCoordinate(new Coordinate(Double
							.valueOf(longitude), Double.valueOf(latitude)));
					s.setEnvelope(new Envelope());
					// add object to List
					resultList.add(s);
					cursor.moveToNext();
				}
			}
			cursor.close();
			database.close();
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Reverses the list order and adds no day headers; every entry is created with the flag false.
	 */
	public static List<RouteHistoryListViwObject> initListOfRoutesFromServer(
			List<RouteHistoryObject> list) {
		List<RouteHistoryListViwObject> newList = new ArrayList<RouteHistoryListViwObject>();
		if (list.size() == 0) {
			return newList;
		}
		for (int i = (list.size() - 1); i >= 0; i--) {
			RouteHistoryListViwObject r = new RouteHistoryListViwObject(
					list.get(i), false);
			newList.add(r);
		}
		return newList;
	}

	/**
	 * Walks from the last entry to the first and puts a header entry (flag true) before the first
	 * entry of each new calendar day. Example: [a Mon, b Tue, c Tue] gives H(c), c, b, H(a), a.
	 */
	public static List<RouteHistoryListViwObject> initListForHistoryListView(
			List<RouteHistoryObject> list) {
		List<RouteHistoryListViwObject> newList = new ArrayList<RouteHistoryListViwObject>();
		if (list.size() == 0) {
			return newList;
		}
		Date tdate = null;

		// The last entry always opens the first group, so a non-empty input always starts with a
		// header.
		long millisDate = list.get(list.size() - 1).getDate();
		newList.add(new RouteHistoryListViwObject(list.get(list.size() - 1),
				true));
		newList.add(new RouteHistoryListViwObject(list.get(list.size() - 1),
				false));
		int i = list.size() - 2;
		while (i >= 0) {
			// Compares against the date of the entry that opened the current group, not the
			// previous entry. Both sides go through the same local-time year, month and day
			// fields, so only the calendar day decides.
			tdate = new Date(millisDate);
			GregorianCalendar date1 = new GregorianCalendar(tdate.getYear(),
					tdate.getMonth(), tdate.getDate());
			tdate = new Date(list.get(i).getDate());
			GregorianCalendar date2 = new GregorianCalendar(tdate.getYear(),
					tdate.getMonth(), tdate.getDate());

			if (date1.compareTo(date2) == 0) {
				// if equal date
				newList.add(new RouteHistoryListViwObject(list.get(i), false));
			} else {
				// if not equal date
				millisDate = list.get(i).getDate();
				// A new day updates `millisDate` and adds a header followed by the entry itself.
				newList.add(new RouteHistoryListViwObject(list.get(i), true));
				newList.add(new RouteHistoryListViwObject(list.get(i), false));
			}
			i--;
		}
		return newList;
	}

	public static DalmenoApplication getDalmenoApplication() {
		return dalmenoApplication;
	}

	public static void setDalmenoApplication(
			DalmenoApplication dalmenoApplication) {
		AppService.dalmenoApplication = dalmenoApplication;
	}

	/**
	 * Opens the POI file of the active offline dataset and asks for up to 10 matches of `name`
	 * around the application's current map position. The 40,000,000 m radius is roughly the
	 * Earth's circumference, so distance does not limit the search. Each match becomes a `Geocode`
	 * tagged with the dataset code.
	 */
	public static List<Geocode> offlineSearch(String name, Activity context) {
		List<Geocode> res = Collections.emptyList();
		final String active = OfflineDataProgress.of(context)
				.getActiveCode();

		final String path = DalmenoDirectory.getInstance()
				.getOfflineDataPoi(active).getAbsolutePath();

		PoiPersistenceManager pm = null;

		try {
			pm = DalmenoPoiPersistenceManagerFactory
					.getPoiPersistenceManager(path);

			Collection<PointOfInterest> pois;

			PoiCategoryManager categoryManager = pm.getCategoryManager();
			PoiCategory category = categoryManager.getRootCategory();
			PoiCategoryFilter poiCategoryFilter = new ExactMatchPoiCategoryFilter();
			poiCategoryFilter.addCategory(category);

			// The category filter holds only the root category, and the tag filter uses key "*"
			// with the searched name.
			pois = pm.findNearPosition(((DalmenoApplication)context.getApplication())
					.getMapPosition().latLong, 40000000, poiCategoryFilter, Collections.singletonList(new Tag("*", name)), null, 10, true);

			// `res` is replaced before the loop, so a failure partway through returns the entries
			// already built; a failure before this line returns the empty list.
			res = new ArrayList<Geocode>(pois.size());
			for (final PointOfInterest poi : pois) {
				Geocode gc = new Geocode();
				gc.setIso2(active);
				gc.setLocation(new Coordinate(poi.getLongitude(), poi
						.getLatitude()));
				// A null or empty POI name throws here, which the outer `Throwable` handler
				// catches.
				String address = capitalize(poi.getName());

				String place = null;
				String isIn = null;

				Collection<Tag> tagList = poi.getTags();
				Log.e("POI_FILE", "============================================");
				for (Tag tag : tagList) {
					if ("is_in".equalsIgnoreCase(tag.key)) {
						isIn = capitalize(tag.value);
					} else if ("place".equalsIgnoreCase(tag.key)) {
						place = tag.value;
					}
					Log.e("POI_FILE", "Tag.key: " + tag.key + ", Tag.value: "
							+ tag.value);
				}
				// Example: name "oakdale", place "village" and is_in "north county" give "Oakdale
				// (<text of poi_place_village>) , North county". The raw key is shown when no such
				// string resource exists.
				if (place != null && !place.isEmpty()) {
					address += " ("
							+ getPlaceReadableName("poi_place_" + place, context)
							+ ") ";
				}
				if (isIn != null && !isIn.isEmpty()) {
					address += ", " + isIn;
				}
				gc.setAddress(address);
				res.add(gc);
			}
			return res;
		} catch (Throwable th) {
			Log.e("ERROR", th.getMessage(), th);
		} finally {
			// Runs after the `return` inside the try as well, so the POI store is closed on
			// success and on failure; errors from closing are ignored.
			if (pm != null) {
				try {
					pm.close();
				} catch (Throwable th2) {
				}
			}
		}
		return res;
	}

	/**
	 * Upper-cases only the first character, using the default locale, and leaves the rest
	 * unchanged. An empty string throws `StringIndexOutOfBoundsException`.
	 */
	private static String capitalize(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	// looks up a string resource by its field name, falling back to the name itself
	private static String getPlaceReadableName(String name, Activity context) {
		try {
			Class res = R.string.class;
			Field field = res.getDeclaredField(name);
			// Resource id fields in `R.string` are static, so the field is read with a null
			// instance. A missing field or any other failure falls through to returning the key
			// itself.
			int placeResourceId = field.getInt(null);
			return context.getResources().getString(placeResourceId);
		} catch (Exception e) {
			return name;
		}
	}
}
