package com.dalmeno.rc1.mapsforge.poi;

import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiPersistenceManager;

/**
 * Opens the POI file of an offline-data package for searching.
 */
public class DalmenoPoiPersistenceManagerFactory {

    public static PoiPersistenceManager getPoiPersistenceManager(String poiFilePath) {
        return AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(poiFilePath, true);
    }
}
