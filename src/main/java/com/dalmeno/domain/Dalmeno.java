/*
 * Supplies a fixed host and port for each of three servers, plus two process-wide values that any
 * code reads and writes through static accessors: the active offline-data folder and the offline
 * flag. Each instance also holds a string map that only setI18n replaces.
 */
package com.dalmeno.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * Dalmeno's servers and the state the core shares: where the active offline data lies and whether the app is offline.
 */
public class Dalmeno {

	/**
	 * Both statics are volatile, so a value set on one thread is seen by later reads on any other
	 * thread; the path is null and the flag false until set.
	 */
	private static volatile String offlineDirectoryPath;
	private static volatile boolean offline;

	private Map<String, String> i18n = new HashMap<String, String>();

	public static String getDefaultApiServerHost() {
		return "mapsvc.example";
	}

	public static int getDefaultApiServerPort() {
		return 80;
	}

	public static String getDefaultOfflineDataServerHost() {
		return "mapdata.example";
	}

	public static int getDefaultOfflineDataServerPort() {
		return 80;
	}

	public static String getDefaultRouteServerHost() {
		return "routing.example";
	}

	public static int getDefaultRouteServerPort() {
		return 80;
	}

	public static String getOfflineDirectoryPath() {
		return offlineDirectoryPath;
	}

	public static void setOfflineDirectoryPath(String path) {
		offlineDirectoryPath = path;
	}

	public static boolean isOffline() {
		return offline;
	}

	public static void setOffline(boolean isOffline) {
		offline = isOffline;
	}

	public void setI18n(Map<String, String> i18n) {
		this.i18n = i18n;
	}
}
