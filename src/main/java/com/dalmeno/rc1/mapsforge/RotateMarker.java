/*
 * Draws a marker bitmap centred on its geographic position and rotated about the bitmap's own
 * centre. draw projects the LatLong to pixels at the current zoom and skips the marker if it falls
 * outside the canvas clip. When a SurfacedMapView was given, draw then takes its layer manager's
 * surface rotation as the heading. setHeading stores values negated, so the bitmap turns opposite
 * to that rotation; the canvas must be a CanvasHolder for the casts to succeed.
 */
package com.dalmeno.rc1.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.overlay.Marker;

public class RotateMarker extends Marker {

    /**
     * Null when built with the four-argument constructor; the heading then changes only through
     * setHeading.
     */
    private SurfacedMapView rotateView;
    private float heading = 0;

    public RotateMarker(SurfacedMapView rotateView, LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.rotateView = rotateView;
    }

    public RotateMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (getLatLong() == null || getBitmap() == null) {
            return;
        }
        // convert latitude and longitude to pixels
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        double pixelX = MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize);

        // calculate the top-left coordinates for the drawing process
        int left;
        int top;

        try {
            // This centres the bitmap on the point: with pixelX 500, topLeftPoint.x 300, width 40
            // and no offset, left is 500 - 300 - 20 = 180 and right is 220.
            left = (int) (pixelX - topLeftPoint.x - (getBitmap().getWidth() / 2) + getHorizontalOffset());
            top = (int) (pixelY - topLeftPoint.y - (getBitmap().getHeight() / 2) + getVerticalOffset());
        } catch (Throwable e) {
            // skip drawing if the bitmap size can't be read
            return;
        }

        int right = left + getBitmap().getWidth();
        int bottom = top + getBitmap().getHeight();

        // skip marker creation if not visible
        Rectangle markerRectangle = new Rectangle(left, top, right, bottom);
        // The clip size is treated as a rectangle at origin 0,0, so markers wholly outside it
        // return before any rotation is applied.
        Dimension dim = ((CanvasHolder)canvas).getCanvasClip();
        Rectangle canvasRectangle = new Rectangle(0, 0, dim.width, dim.height);
        if (!canvasRectangle.intersects(markerRectangle)) {
            return;
        }

        if (rotateView != null) {
            float rotateAngel = rotateView.getLayerManager().getSurfaceRotation();
            // This replaces any earlier heading on every draw call; a surface rotation of 30
            // becomes a heading of -30.
            setHeading(rotateAngel);
        }

        android.graphics.Canvas nativeAndroidCanvas = ((CanvasHolder)canvas).get();

        // draw the bitmap to the canvas
        if (getHeading() != 0) {
            // Saving and restoring keeps the rotation from affecting later drawing on this canvas.
            nativeAndroidCanvas.save();
            nativeAndroidCanvas.rotate(getHeading(), (float) (right + left) / 2, (float) (top + bottom) / 2);
            canvas.drawBitmap(getBitmap(), left, top);
            nativeAndroidCanvas.restore();
        } else
            canvas.drawBitmap(getBitmap(), left, top);
    }

    public float getHeading() {
        return heading;
    }

    /**
     * @param heading the rotation in degrees; stored negated.
     */
    public void setHeading(float heading) {
        // Because of the negation, getHeading returns the opposite sign of the value passed in.
        this.heading = -heading;
    }
}
