/*
 * Wraps a mapsforge canvas and forwards every drawing, clipping and sizing call to it unchanged,
 * so layers draw exactly as on the wrapped canvas. It also carries one extra value, a clip
 * dimension the caller sets and readers fetch, and exposes the underlying Android canvas for code
 * that must draw with Android calls directly.
 */
package com.dalmeno.rc1.mapsforge;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Matrix;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * The canvas the surfaced layer manager hands its layers: draws on the wrapped canvas, and tells how much of the
 * rotated surface is to be drawn.
 */
public class CanvasHolder implements Canvas {
    private final Canvas canvas;
    /**
     * Null until setCanvasClip is called; this class only stores and returns it, and the size
     * getters below report the wrapped canvas, not this value.
     */
    private Dimension canvasClip;

    public CanvasHolder(Canvas canvas) {
        this.canvas = canvas;
    }

    public void setCanvasClip(Dimension canvasClip) {
        this.canvasClip = canvasClip;
    }

    public Dimension getCanvasClip() {
        return canvasClip;
    }

    /**
     * @return the Android canvas under the wrapped one
     */
    public android.graphics.Canvas get() {
        // The factory expects a canvas it made, so the wrapped canvas must come from the Android
        // graphic factory; drawing on the result goes straight to that canvas and bypasses this
        // wrapper.
        return AndroidGraphicFactory.getCanvas(canvas);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, int left, int top) {
        canvas.drawBitmap(bitmap, left, top);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, int left, int top, float alpha, Filter filter) {
        canvas.drawBitmap(bitmap, left, top, alpha, filter);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix) {
        // Matrix variants pass the same Matrix object on, so any rotation or scale set on it
        // applies to the wrapped canvas.
        canvas.drawBitmap(bitmap, matrix);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, float alpha, Filter filter) {
        canvas.drawBitmap(bitmap, matrix, alpha, filter);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom, int dstLeft, int dstTop, int dstRight, int dstBottom) {
        // Source and destination rectangles go through in the same order, so the wrapped canvas
        // scales the bitmap region into the destination.
        canvas.drawBitmap(bitmap, srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom, int dstLeft, int dstTop, int dstRight, int dstBottom, float alpha, Filter filter) {
        canvas.drawBitmap(bitmap, srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom, alpha, filter);
    }

    @Override
    public void drawCircle(int x, int y, int radius, Paint paint) {
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2, Paint paint) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void drawPathText(String text, Path path, Paint paint) {
        canvas.drawPathText(text, path, paint);
    }

    @Override
    public void drawText(String text, int x, int y, Paint paint) {
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void drawTextRotated(String text, int x1, int y1, int x2, int y2, Paint paint) {
        canvas.drawTextRotated(text, x1, y1, x2, y2, paint);
    }

    @Override
    public void fillColor(Color color) {
        canvas.fillColor(color);
    }

    @Override
    public void fillColor(int color) {
        canvas.fillColor(color);
    }

    @Override
    public boolean isAntiAlias() {
        return canvas.isAntiAlias();
    }

    @Override
    public boolean isFilterBitmap() {
        return canvas.isFilterBitmap();
    }

    @Override
    public void resetClip() {
        canvas.resetClip();
    }

    @Override
    public void setAntiAlias(boolean aa) {
        canvas.setAntiAlias(aa);
    }

    @Override
    public void setClip(int left, int top, int width, int height) {
        // Clip calls change the wrapped canvas's clip, and only resetClip undoes them; this
        // wrapper keeps no clip of its own apart from canvasClip.
        canvas.setClip(left, top, width, height);
    }

    @Override
    public void setClip(int left, int top, int width, int height, boolean intersect) {
        canvas.setClip(left, top, width, height, intersect);
    }

    @Override
    public void setClipDifference(int left, int top, int width, int height) {
        canvas.setClipDifference(left, top, width, height);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        canvas.setFilterBitmap(filter);
    }

    @Override
    public void shadeBitmap(Bitmap bitmap, Rectangle hillRect, Rectangle tileRect, float magnitude) {
        canvas.shadeBitmap(bitmap, hillRect, tileRect, magnitude);
    }

    @Override
    public void destroy() {
        // Releases the wrapped canvas, so this holder cannot draw afterwards; the holder itself
        // has nothing else to free.
        canvas.destroy();
    }

    @Override
    public Dimension getDimension() {
        // Size comes from the wrapped canvas and follows its current bitmap, independent of
        // canvasClip.
        return canvas.getDimension();
    }

    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Points the wrapped canvas at a new bitmap; canvasClip keeps its old value, so the caller
        // must update it if the size changed.
        canvas.setBitmap(bitmap);
    }
}
