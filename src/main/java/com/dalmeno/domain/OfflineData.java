/*
 * Keeps one process-wide list of downloadable packages, replaced whole by setAvailable, and builds
 * the web accessor for a package known only by its code.
 */
package com.dalmeno.domain;

import com.dalmeno.web.dao.OfflineDataWdao;

import java.util.ArrayList;
import java.util.List;

/**
 * One offline-data package that can be downloaded: its code and the MD5 of its zip.
 */
public class OfflineData {

	/**
	 * Volatile, so a list stored by setAvailable on one thread is seen by the next getAvailable on
	 * another; the list itself is handed out, not copied.
	 */
	private static volatile List<OfflineData> available = new ArrayList<OfflineData>();

	private String dataCode;
	private String hash;

	public static List<OfflineData> getAvailable() {
		return available;
	}

	public static void setAvailable(List<OfflineData> offlineData) {
		available = offlineData;
	}

	public static OfflineDataWdao web(String dataCode) {
		OfflineData offlineData = new OfflineData();
		offlineData.setDataCode(dataCode);
		return new OfflineDataWdao(offlineData);
	}

	public String getDataCode() {
		return dataCode;
	}

	public void setDataCode(String dataCode) {
		this.dataCode = dataCode;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
