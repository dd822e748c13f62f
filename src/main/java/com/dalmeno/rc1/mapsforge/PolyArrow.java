/*
 * A map layer that draws a polyline with a coloured outline and ends it in a filled arrowhead
 * pointing along its final segment. Drawing happens in two passes, outline then fill: a wide
 * stroke-coloured line and a larger arrowhead are drawn first, then a narrower fill-coloured line
 * and a smaller arrowhead are drawn on top, so a rim of strokeColor shows around both. setGeometry
 * hands one LineString to both inner polylines and keeps it for the arrowhead. setDisplayModel
 * passes the display model on to both polylines.
 */
package com.dalmeno.rc1.mapsforge;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.FillRule;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.DisplayModel;

public class PolyArrow extends Layer {
    /** Ratio of arrow length to line width */
    private static final float ARROW_LENGTH_FACTOR = 2.0f;

    private final int width;
    private final int strokeWidth;
    private final int fillColor;
    private final int strokeColor;
    protected final GraphicFactory graphicFactory;
    protected LineString geometry;
    protected final Polyline strokeLine;
    protected final Polyline fillLine;
    private final Paint paintStroke;
    private final Paint paintFill;

    public PolyArrow(int width, int strokeWidth, int fillColor, int strokeColor, GraphicFactory graphicFactory) {
        this.width = width;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.graphicFactory = graphicFactory;

        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        // The outer line is strokeWidth wider on each side than the fill line drawn over it, so
        // the rim shows strokeWidth pixels of strokeColor on each side.
        float lineWidth = width + (strokeWidth * 2f);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Style.STROKE);
        paint.setColor(strokeColor);
        strokeLine = new Polyline(paint, graphicFactory);

        paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStrokeWidth(width);
        paint.setStyle(Style.STROKE);
        paint.setColor(fillColor);
        fillLine = new Polyline(paint, graphicFactory);

        paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStrokeWidth(1f);
        paintStroke.setStyle(Style.FILL);
        paintStroke.setColor(strokeColor);

        paintFill = AndroidGraphicFactory.INSTANCE.createPaint();
        paintFill.setStrokeWidth(1f);
        paintFill.setStyle(Style.FILL);
        paintFill.setColor(fillColor);
    }

    @Override
    public synchronized void draw(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas,
                                  final Point topLeftPoint) {
        // Fewer than two coordinates gives no last segment and so no arrow direction.
        if (geometry == null || geometry.getCoordinates().length < 2 || this.paintStroke == null) {
            return;
        }
        // The last two coordinates are projected to pixels at this zoom, then shifted by
        // topLeftPoint into canvas coordinates.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        //get coordinates of last 2 points in geometry
        Coordinate P1 = geometry.getCoordinateN(geometry.getCoordinates().length - 1);
        float p1x = (float)(MercatorProjection.longitudeToPixelX(P1.x, mapSize) - topLeftPoint.x);
        float p1y = (float)(MercatorProjection.latitudeToPixelY(P1.y, mapSize) - topLeftPoint.y);

        Coordinate P2 = geometry.getCoordinateN(geometry.getCoordinates().length - 2);
        float p2x = (float)(MercatorProjection.longitudeToPixelX(P2.x, mapSize) - topLeftPoint.x);
        float p2y = (float)(MercatorProjection.latitudeToPixelY(P2.y, mapSize) - topLeftPoint.y);

        //draw 2 lines
        strokeLine.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        // When both ends project to the same pixel there is no direction, so no arrowhead is
        // drawn; this also avoids dividing by a zero lenAB.
        if (p1x != p2x || p1y != p2y)
            canvas.drawPath(createPath((int)(width + strokeWidth * 1.5), p2x, p2y, p1x, p1y), paintStroke);

        // Moves the fill arrow's base end forward by strokeWidth along the segment. The stroke tip
        // lies 2*(width+1.5*strokeWidth) past p1, and the fill tip lies strokeWidth+2*width past
        // it, so the outline shows 2*strokeWidth beyond the fill tip.
        float vd = strokeWidth;
        float lenAB = (float)Math.sqrt(Math.pow(p1x - p2x, 2) + Math.pow(p1y - p2y, 2));
        float dx = (p1x - p2x) * (vd / lenAB);
        float dy = (p1y - p2y) * (vd / lenAB);

        fillLine.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        if (p1x != p2x || p1y != p2y)
            canvas.drawPath(createPath(width, p2x, p2y, p1x + dx, p1y + dy), paintFill);
    }

    /**
     * Creates an arrow from p2 to p1. The length and width of the arrow are based on the
     * line width
     */
    private Path createPath(int offset, float p2x, float p2y, float p1x, float p1y) {
        float lenAB = (float)Math.sqrt(Math.pow(p1x - p2x, 2) + Math.pow(p1y - p2y, 2));
        float vd = offset * ARROW_LENGTH_FACTOR;
        float dx = (p1x - p2x) * (vd / lenAB);
        float dy = (p1y - p2y) * (vd / lenAB);

        float tipX = p1x + dx;
        float tipY = p1y + dy;
        Path path = this.graphicFactory.createPath();
        path.moveTo(p2x, p2y);

        Point P1 = new Point(p2x, p2y);
        Point P2 = new Point(tipX, tipY);
        Point P3 = new Point((P2.x+P1.x)/2,(P2.y+P1.y)/2);
        P3 = rotate(P3, P1, 90f);
        path.lineTo((float) P3.x, (float) P3.y);
        path.lineTo(tipX, tipY);
        P3 = rotate(P3, P1, 180f);
        path.lineTo((float) P3.x, (float) P3.y);
        path.lineTo(p2x, p2y);
        path.setFillRule(FillRule.NON_ZERO);
        return path;
    }

    /**
     * Rotates P about P1 by degree degrees using the standard 2D rotation formula, working on
     * offsets from P1.
     */
    private Point rotate(Point P, Point P1, double degree){

        double theta = Math.toRadians(degree);  // radians
        double cosine = Math.cos(theta);        // cosine theta, theta is radian
        double sine = Math.sin(theta);          // sine theta, theta is radian

        double nx = (cosine * (P.x - P1.x)) - (sine * (P.y - P1.y)) + P1.x;
        double ny = (sine * (P.x - P1.x)) + (cosine * (P.y - P1.y)) + P1.y;

        return new Point(nx, ny);
    }

    public LineString getGeometry() {
        return geometry;
    }

    @Override
    public synchronized void setDisplayModel(DisplayModel displayModel) {
        super.setDisplayModel(displayModel);
        this.fillLine.setDisplayModel(displayModel);
        this.strokeLine.setDisplayModel(displayModel);
    }

    public void setGeometry(LineString geometry) {
        this.geometry = geometry;
        this.strokeLine.setGeometry(geometry);
        this.fillLine.setGeometry(geometry);
    }
}
