/*
 * Shows a map in a fragment and places it at the start of the active offline map file.
 * onCreateView drives a fixed order: it inflates the layout, finds and sets up the map view, then
 * runs the subclass hooks for tile caches, layers and controls. Each hook runs only after mapView
 * is set. getInitialPosition always reads the offline map file, online or not. getMapFile and
 * isInMap open the map file again on each call. The static helpers activeMapFile and startPosition
 * are package-visible, so the activity template reuses them. onDestroyView releases the map view's
 * resources and empties the cache list.
 */
package com.dalmeno.rc1.mapsforge;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeno.rc1.utils.DalmenoDirectory;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * A fragment showing a map: online tiles, or the map file of the active offline data.
 * Its view is made in the order map view, tile caches, layers, controls.
 */
public abstract class MapViewFragmentTemplate extends Fragment {
    /** The map file inside an offline-data folder. */
    public static final String MAP_FILE = "map";

    protected MapView mapView;
    /**
     * Emptied in onDestroyView. Nothing in this class adds to it.
     */
    protected List<TileCache> tileCaches = new ArrayList<>();
    protected XmlRenderThemeStyleMenu renderThemeStyleMenu;
    private View layout;

    protected abstract int getLayoutId();

    protected abstract int getMapViewId();

    protected abstract XmlRenderTheme getRenderTheme();

    protected abstract void createTileCaches();

    protected abstract void createLayers();

    protected abstract void createControls();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment manager attaches
        // the returned view. The field keeps it so that createMapViews and getLayout can reach it.
        layout = inflater.inflate(getLayoutId(), container, false);
        // createMapViews must come first: it needs the layout field, and the later hooks need
        // mapView.
        createMapViews();
        createTileCaches();
        createLayers();
        createControls();
        return layout;
    }

    protected void createMapViews() {
        mapView = (MapView) layout.findViewById(getMapViewId());
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        // The start comes from the active offline map file, even when the app is online.
        mapView.getModel().mapViewPosition.setMapPosition(getInitialPosition());
    }

    protected View getLayout() {
        return layout;
    }

    protected float getScreenRatio() {
        return 1.0f;
    }

    /**
     * @return the map file of the active offline data
     */
    protected MapDataStore getMapFile() {
        return activeMapFile(getActivity());
    }

    /**
     * The folder comes from the active package code in OfflineDataProgress, and the file inside it
     * is always named MAP_FILE. The caller must close the returned store.
     */
    static MapDataStore activeMapFile(Context context) {
        String code = OfflineDataProgress.of(context).getActiveCode();
        return new MapFile(new File(DalmenoDirectory.getInstance().getOfflineDataDirectory(code), MAP_FILE));
    }

    /**
     * @return whether the map shows the position: always online, inside the map file's bounds offline
     */
    protected boolean isInMap(LatLong latLong) {
        // Online there is no map-file limit, so every position counts as in the map.
        if (!Preferences.of(getActivity()).isOffline())
            return true;
        // Any failure while opening or reading the file counts as outside the map.
        try {
            MapDataStore mapFile = getMapFile();
            boolean inMap = mapFile.boundingBox().contains(latLong);
            // Closed straight after reading the bounds, because each call opens a new store.
            mapFile.close();
            return inMap;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return the offline map's start position, or its centre
     */
    protected MapPosition getInitialPosition() {
        return startPosition(getMapFile());
    }

    static MapPosition startPosition(MapDataStore mapFile) {
        // The file's own start position wins. A file without one starts at the centre of its
        // bounding box.
        LatLong start = mapFile.startPosition() != null ? mapFile.startPosition() : mapFile.boundingBox().getCenterPoint();
        Byte zoom = mapFile.startZoomLevel();
        // The store is closed before building the result, and the MapPosition holds only the
        // values already read. A file without a start zoom opens at zoom 12.
        mapFile.close();
        return new MapPosition(start, zoom != null ? zoom : (byte) 12);
    }

    @Override
    public void onDestroyView() {
        mapView.destroyAll();
        // Clears the graphic factory's shared resource cache once the map view has freed its own
        // resources.
        AndroidGraphicFactory.clearResourceMemoryCache();
        tileCaches.clear();
        super.onDestroyView();
    }
}
