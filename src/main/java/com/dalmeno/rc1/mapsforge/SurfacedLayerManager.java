/*
 * A layer manager that renders every visible layer on its own paced thread into the map view's
 * drawing bitmap. Before drawing, it moves and rotates the canvas so that a surface of a chosen
 * size can be placed at a chosen center and turned about a pivot. fixPoint applies a related
 * translation and reverse rotation to a screen point. It works from the same dimension, center,
 * pivot and angle fields that the setters fill in. redrawLayers raises a flag and wakes the
 * thread, and hasWork reports that flag.
 */
package com.dalmeno.rc1.mapsforge;

import android.graphics.Matrix;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.util.MapPositionUtil;
import org.mapsforge.map.util.PausableThread;
import org.mapsforge.map.view.FrameBuffer;
import org.mapsforge.map.view.MapView;

public class SurfacedLayerManager extends LayerManager {

    private static final int MILLISECONDS_PER_FRAME = 30;
    private final MapView mapView;
    private final IMapViewPosition mapViewPosition;
    private float angle;
    private Point center;
    private Dimension dimension;
    private Point pivot;
    private final Canvas drawingCanvas;
    private boolean redrawNeeded;

    public SurfacedLayerManager(MapView mapView, IMapViewPosition mapViewPosition, GraphicFactory graphicFactory) {
        super(mapView, mapViewPosition, graphicFactory);
        this.mapView = mapView;
        this.mapViewPosition = mapViewPosition;
        this.drawingCanvas = graphicFactory.createCanvas();
    }

    @Override
    public void redrawLayers() {
        // The flag is set before notify so the woken thread sees pending work through hasWork.
        this.redrawNeeded = true;
        synchronized (this) {
            notify();
        }
    }

    public void setSurfaceDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public void setSurfaceCenter(Point center) {
        this.center = center;
    }

    public void setSurfacePivot(Point pivot) {
        this.pivot = pivot;
    }

    public void setSurfaceRotation(float angle) {
        this.angle = angle;
    }

    public float getSurfaceRotation() {
        return angle;
    }

    public Dimension getSurfaceDimension() {
        return dimension;
    }

    public Point getSurfaceCenter() {
        return center;
    }

    public Point getSurfacePivot() {
        return pivot;
    }

    /**
     * Needs dimension to be set, either through setSurfaceDimension or by a first doWork pass;
     * otherwise it dereferences null. The matrix is built by pre-concatenation, so a point is
     * first rotated by -angle about pivot, then shifted by the center offset, then by the
     * canvas-centre offset. The rotation is applied only when a pivot is set.
     */
    public Point fixPoint(float x, float y) {
        Matrix matrix = new Matrix();

        Point canvasCenter = new Point(this.drawingCanvas.getWidth() * 0.5, this.drawingCanvas.getHeight() * 0.5);
        matrix.preTranslate((float) (this.dimension.getCenter().x - canvasCenter.x), (float) (this.dimension.getCenter().y - canvasCenter.y));
        float centerDx = 0f, centerDy = 0f;
        if (this.center != null) {
            centerDx = (float) (canvasCenter.x - this.center.x);
            centerDy = (float) (canvasCenter.y - this.center.y);
        }
        matrix.preTranslate(-centerDx, -centerDy);
        if (this.pivot != null) {
            matrix.preRotate(-this.angle, (float) pivot.x, (float) pivot.y);
        }

        float[] pts = new float[2];
        pts[0] = x;
        pts[1] = y;

        matrix.mapPoints(pts);
        return new Point(pts[0], pts[1]);
    }

    public Point fixPoint(Point point) {
        return fixPoint((float) point.x, (float) point.y);
    }

    @Override
    protected void doWork() throws InterruptedException {
        long start = System.nanoTime();
        // Cleared before drawing, so a redrawLayers call that arrives mid-frame sets it again and
        // causes another pass.
        this.redrawNeeded = false;

        FrameBuffer frameBuffer = this.mapView.getFrameBuffer();
        Bitmap bitmap = frameBuffer.getDrawingBitmap();
        if (bitmap != null) {
            this.drawingCanvas.setBitmap(bitmap);
            MapPosition mapPosition = this.mapViewPosition.getMapPosition();
            int tileSize = this.mapView.getModel().displayModel.getTileSize();
            if (this.dimension == null)
                this.dimension = this.drawingCanvas.getDimension();
            BoundingBox boundingBox = MapPositionUtil.getBoundingBox(mapPosition, this.dimension, tileSize);
            Point topLeftPoint = MapPositionUtil.getTopLeftPoint(mapPosition, this.dimension, tileSize);
            android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(this.drawingCanvas);
            // Saving and later restoring the canvas state stops the translations and rotation from
            // building up from one frame to the next.
            androidCanvas.save();

            float dx = 0f, dy = 0f;
            Point canvasCenter = new Point(this.drawingCanvas.getWidth() * 0.5, this.drawingCanvas.getHeight() * 0.5);

            // Example: a canvas of 1000x800 has its centre at (500,400), and a dimension of
            // 1200x1200 has its centre at (600,600). This gives dcx=100 and dcy=200, so the canvas
            // is shifted by (-100,-200) to centre the larger surface.
            float dcx = (float) (this.dimension.getCenter().x - canvasCenter.x);
            float dcy = (float) (this.dimension.getCenter().y - canvasCenter.y);
            androidCanvas.translate(-dcx, -dcy);
            if (this.center != null) {
                dx = (float) (canvasCenter.x - this.center.x);
                dy = (float) (canvasCenter.y - this.center.y);
                androidCanvas.translate(dx, dy);
            }

            if (this.pivot != null) {
                // The pivot is adjusted by the same offsets so the rotation centre stays at the
                // intended surface point after the translations.
                androidCanvas.rotate(this.angle, (float) (this.pivot.x - dx + dcx), (float) (this.pivot.y - dy + dcy));
            } else {
                androidCanvas.rotate(this.angle); // no pivot: rotate around the canvas origin
            }

            CanvasHolder canvasHolder = new CanvasHolder(drawingCanvas);
            canvasHolder.setCanvasClip(dimension);
            for (Layer layer : getLayers()) {
                if (layer.isVisible()) {
                    layer.draw(boundingBox, mapPosition.zoomLevel, canvasHolder, topLeftPoint);
                }
            }

            androidCanvas.restore();

            // During an animation the frame is not published, and the flag is set again so hasWork
            // keeps the thread drawing.
            if (!this.mapViewPosition.animationInProgress()) {
                frameBuffer.frameFinished(mapPosition);
                this.mapView.repaint();
            } else
            	this.redrawNeeded = true;
        }

        // Paces frames to about 30 ms. For example, 12 ms of work leaves a sleep of 18 ms. No
        // sleep happens if 1 ms or less remains or the thread was interrupted.
        long diff = MILLISECONDS_PER_FRAME - (System.nanoTime() - start) / 1000000;
        if (diff > 1 && !isInterrupted()) {
            sleep(diff);
        }
    }

    @Override
    protected PausableThread.ThreadPriority getThreadPriority() {
        return PausableThread.ThreadPriority.NORMAL;
    }

    @Override
    protected boolean hasWork() {
        return this.redrawNeeded;
    }
}
