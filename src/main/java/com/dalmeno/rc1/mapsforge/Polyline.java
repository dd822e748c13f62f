package com.dalmeno.rc1.mapsforge;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

/**
 * Draws a LineString as one path in pixels relative to the view's top-left point. Coordinate x is
 * taken as longitude and y as latitude.
 */
public class Polyline extends Layer {

    protected final GraphicFactory graphicFactory;
    protected final boolean keepAligned;
    protected LineString geometry;
    protected Paint paintStroke;


    /**
     * @param paintStroke the {@code Paint} to be used for drawing the polyline.
     * @param graphicFactory the GraphicFactory used to create paths.
     */
    public Polyline(Paint paintStroke, GraphicFactory graphicFactory) {
        this(paintStroke, graphicFactory, false);
    }
    /**
     * @param paintStroke the {@code Paint} to be used for drawing the polyline.
     * @param graphicFactory the GraphicFactory used to create paths.
     * @param keepAligned {@code true} to shift the paint's bitmap shader by the top-left point.
     */
    public Polyline(Paint paintStroke, GraphicFactory graphicFactory, boolean keepAligned) {
        super();
        this.graphicFactory = graphicFactory;
        this.paintStroke = paintStroke;
        this.keepAligned = keepAligned;
    }

    @Override
    public synchronized void draw(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas,
                                  final Point topLeftPoint) {
        // A single coordinate still passes this check and yields a path holding only a moveTo.
        if (this.geometry == null || this.geometry.getCoordinates().length == 0 || this.paintStroke == null) {
            return;
        }

        //determine coordinates of the starting point
        Coordinate coord = this.geometry.getCoordinateN(0);
        // This is the pixel size of the whole world at this zoom: tile size 256 at zoom 3 gives
        // 2048.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        float dx = (float) (MercatorProjection.longitudeToPixelX(coord.x, mapSize) - topLeftPoint.x);
        float dy = (float) (MercatorProjection.latitudeToPixelY(coord.y, mapSize) - topLeftPoint.y);

        //create path for drawing
        Path path = this.graphicFactory.createPath();
        path.moveTo(dx, dy);

        for (int i = 1; i < this.geometry.getCoordinates().length; ++i) {
            coord = this.geometry.getCoordinateN(i);
            dx = (float) (MercatorProjection.longitudeToPixelX(coord.x, mapSize) - topLeftPoint.x);
            dy = (float) (MercatorProjection.latitudeToPixelY(coord.y, mapSize) - topLeftPoint.y);
            path.lineTo(dx, dy);
        }
        // Shifting the shader by the top-left point ties a bitmap pattern to map position, so it
        // moves with the line when the map scrolls.
        if (this.keepAligned) {
            this.paintStroke.setBitmapShaderShift(topLeftPoint);
        }

        canvas.drawPath(path, this.paintStroke);
    }

    /**
     * @return the polyline's current line geometry (may be {@code null}).
     */
    public LineString getGeometry() {
        return geometry;
    }

    /**
     * @param geometry the new line geometry (may be {@code null}).
     */
    public synchronized void setGeometry(LineString geometry) {
        this.geometry = geometry;
    }
}
