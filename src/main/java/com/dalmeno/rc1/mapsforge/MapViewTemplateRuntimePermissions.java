package com.dalmeno.rc1.mapsforge;

import android.app.Activity;
import android.os.Bundle;


import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/**
 * An activity showing a surfaced map: online tiles, or the map file of the active offline data. Its view is made in
 * the order layout, map view, tile caches, layers, controls.
 */
public abstract class MapViewTemplateRuntimePermissions extends Activity {
    protected SurfacedMapView mapView;
    protected List<TileCache> tileCaches = new ArrayList<>();
    protected XmlRenderThemeStyleMenu renderThemeStyleMenu;

    protected abstract int getLayoutId();

    protected abstract int getMapViewId();

    protected abstract XmlRenderTheme getRenderTheme();

    protected abstract void createTileCaches();

    protected abstract void createLayers();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        createMapViews();
        createTileCaches();
        createLayers();
        createControls();
    }

    protected void createMapViews() {
        mapView = (SurfacedMapView) findViewById(getMapViewId());
        mapView.setClickable(true);
        mapView.getModel().mapViewPosition.setMapPosition(getInitialPosition());
    }

    protected void createControls() {
    }

    /**
     * @return the map file of the active offline data
     */
    protected MapDataStore getMapFile() {
        return MapViewFragmentTemplate.activeMapFile(this);
    }

    /**
     * @return the offline map's start position, or its centre
     */
    protected MapPosition getInitialPosition() {
        return MapViewFragmentTemplate.startPosition(getMapFile());
    }

    @Override
    protected void onDestroy() {
        mapView.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();
        tileCaches.clear();
        super.onDestroy();
    }
}
