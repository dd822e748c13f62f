/*
 * Draws arrows along every line of a MultiLineString by giving each line its own PolyArrow and
 * forwarding calls to them. setGeometry rebuilds the list. draw and setDisplayModel pass their
 * arguments to each arrow in list order. All three methods lock the layer, so a draw never
 * overlaps a rebuild of the list.
 */
package com.dalmeno.rc1.mapsforge;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;

/**
 * Arrows along several lines: one PolyArrow per line of the geometry.
 */
public class MultiPolyArrow extends Layer {
    /**
     * The style values are kept so that every PolyArrow made in setGeometry gets the same width
     * and colours.
     */
    private final int width;
    private final int strokeWidth;
    private final int fillColor;
    private final int strokeColor;
    private final GraphicFactory graphicFactory;
    private final List<PolyArrow> arrows = new ArrayList<>();

    public MultiPolyArrow(int width, int strokeWidth, int fillColor, int strokeColor, GraphicFactory graphicFactory) {
        this.width = width;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.graphicFactory = graphicFactory;
    }

    /**
     * @param geometry the lines to draw arrows along, or null for none
     */
    public synchronized void setGeometry(MultiLineString geometry) {
        // Old arrows are dropped first. A null geometry therefore leaves the layer drawing
        // nothing.
        arrows.clear();
        if (geometry == null)
            return;
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            PolyArrow arrow = new PolyArrow(width, strokeWidth, fillColor, strokeColor, graphicFactory);
            // Each part of a MultiLineString is a LineString, which makes the cast hold.
            arrow.setGeometry((LineString) geometry.getGeometryN(i));
            // The geometry may arrive before the layer has a display model. In that case
            // setDisplayModel hands the model to the arrows later.
            if (displayModel != null)
                arrow.setDisplayModel(displayModel);
            arrows.add(arrow);
        }
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Arrows draw in the geometry's part order, so later lines paint over earlier ones.
        for (PolyArrow arrow : arrows)
            arrow.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);
        for (PolyArrow arrow : arrows)
            arrow.setDisplayModel(displayModel);
    }
}
