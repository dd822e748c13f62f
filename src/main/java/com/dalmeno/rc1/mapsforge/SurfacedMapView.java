package com.dalmeno.rc1.mapsforge;

import android.content.Context;
import android.util.AttributeSet;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.controller.LayerManagerController;

/**
 * A map view whose layers are drawn by a SurfacedLayerManager: on a surface that can be larger than the view and
 * rotated, so that the map turns with the direction of travel.
 */
public class SurfacedMapView extends MapView {
    private final SurfacedLayerManager layerManager;

    public SurfacedMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        super.getLayerManager().finish();
        layerManager = new SurfacedLayerManager(this, getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
        layerManager.start();
        LayerManagerController.create(layerManager, getModel());
    }

    @Override
    public SurfacedLayerManager getLayerManager() {
        return layerManager;
    }

    @Override
    public void destroy() {
        layerManager.finish();
        super.destroy();
    }
}
