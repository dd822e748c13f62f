/*
 * Draws a vertical progress bar whose track is split into coloured segments, one per rating
 * interval of a route, stacked from the bottom in proportion to each interval's share of the route
 * distance. onMeasure and onSizeChanged hand the superclass swapped width and height, while onDraw
 * paints the whole bar itself: a dark-grey base and bottom circle, the coloured segments, a grey
 * cover from the bottom up to the current progress, and a marker bitmap at that height. onDraw
 * divides progress by 100, and touches are ignored, so only setProgress moves the marker.
 */
package com.dalmeno.rc1.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.RatingInterval;
import com.dalmeno.domain.Route;

import java.util.ArrayList;
import java.util.List;

public class VerticalSeekBar extends SeekBar {
    private Paint progressPaint;
    private List<ProgressItem> mProgressItemsList = new ArrayList<ProgressItem>();
    private Bitmap bitmap;
    /**
     * Half the marker bitmap's height; onDraw uses it to keep the marker and the grey cover within
     * the track.
     */
    private int thumbRadius;
    private RectF rect;

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(Color.BLACK);
        progressPaint.setStyle(Paint.Style.FILL);
        rect = new RectF();
        // Decoded once per instance and drawn at the left edge in onDraw.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_position_marker);
        thumbRadius = bitmap.getHeight() / 2;
        setClickable(false);
    }


    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(Color.BLACK);
        progressPaint.setStyle(Paint.Style.FILL);
        rect = new RectF();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_position_marker);
        thumbRadius = bitmap.getHeight() / 2;
    }

    public VerticalSeekBar(Context context) {
        super(context);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(Color.BLACK);
        progressPaint.setStyle(Paint.Style.FILL);
        rect = new RectF();
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_position_marker);
        thumbRadius = bitmap.getHeight() / 2;
        setClickable(false);
    }

    public void initData(ArrayList<ProgressItem> progressItemsList) {
    }

    /**
     * Appends one segment per rating interval, in the route's order, from bottom to top. Each
     * share is the interval's distance over the route's distance, so 2 of 10 gives 0.2, a fifth of
     * the track. Ratings 1 to 5 map to their colour resources and any other rating draws white.
     * Segments are appended, not replaced, so a second call stacks onto the earlier ones.
     */
    public void initData(Route route) {
        for (RatingInterval interval : route.getRatingIntervals()) {
            int color;
            switch (interval.getRating()) {
                case 1:
                    color = getResources().getColor(R.color.rate_1);
                    break;
                case 2:
                    color = getResources().getColor(R.color.rate_2);
                    break;
                case 3:
                    color = getResources().getColor(R.color.rate_3);
                    break;
                case 4:
                    color = getResources().getColor(R.color.rate_4);
                    break;
                case 5:
                    color = getResources().getColor(R.color.rate_5);
                    break;
                default:
                    color = Color.WHITE;
                    break;
            }
            add(color, (float) (interval.getDistance() / route.getDistance()));
        }

        // postInvalidate requests the redraw and may be called from a non-UI thread.
        postInvalidate();
    }

    public void add(int color, float percentage) {
        mProgressItemsList.add(new ProgressItem(color, percentage));
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int w, final int h) {
        // Passes width and height swapped, so the superclass lays out a horizontal bar of the
        // transposed size.
        super.onSizeChanged(height, width, h, w);
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back, so the view takes the
        // transposed size of a horizontal bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(final Canvas c) {

        // For width 40 and height 215: halfWidth 20, quarterWidth 10, segments span x 10 to 30,
        // the grey base spans x 8 to 32, and the track ends 15 px above the bottom at y 200.
        final int halfWidth = getWidth() / 2;
        final int quarterWidth = halfWidth / 2;

        //draw dark grey circle
        progressPaint.setColor(Color.DKGRAY);
        // Bottom cap, centred 15 plus quarterWidth above the bottom, with radius quarterWidth + 2
        // to match the base's 2 px margin.
        c.drawCircle(halfWidth, getHeight() - 15 - quarterWidth, quarterWidth + 2, progressPaint);

        //draw base for seekbar
        rect.set(halfWidth - quarterWidth - 2, 0, halfWidth + quarterWidth + 2, getHeight() - 15 - quarterWidth + 2);
        c.drawRect(rect, progressPaint);

        if (mProgressItemsList.size() > 0) {
            float startY = 0;
            for (int i = 0; i < mProgressItemsList.size(); i++) {
                final ProgressItem progressItem = mProgressItemsList.get(i);
                // Heights are shares of getHeight() - 15; with height 215, a 0.25 share is 50 px,
                // so the first segment spans y 150 to 200 before its bottom is trimmed.
                final float itemHeight = progressItem.percentage * (getHeight() - 15);
                progressPaint.setColor(progressItem.color);
                rect.set(halfWidth - quarterWidth,
                        getHeight() - 15 - (startY + itemHeight), halfWidth + quarterWidth,
                        getHeight() - 15 - startY);
                if (i == 0) {
                    // Trims the lowest segment by quarterWidth so it stops at the centre of the
                    // bottom circle.
                    rect.bottom -= quarterWidth;
                }
                // The next segment starts at the rounded end of this one.
                startY += Math.round(itemHeight);
                c.drawRect(rect, progressPaint);
            }
        }

        // draw bar over progress
        progressPaint.setColor(Color.DKGRAY);
        c.drawCircle(halfWidth, (getHeight() - 15 - quarterWidth), quarterWidth + 2, progressPaint);
        // Grey cover from the progress height down to the bottom hides the segments already
        // passed; at progress 0 its top sits at height - thumbRadius - 15, and at 100 it reaches
        // the top.
        rect.set(halfWidth - quarterWidth - 2, (1 - getProgress() / 100f) * (getHeight() - thumbRadius - 15),
                halfWidth + quarterWidth + 2, getHeight() - 15 - quarterWidth + 2);
        c.drawRect(rect, progressPaint);
        // Subtracts the full bitmap height and 15, so at 100 the marker sits at the top and at 0
        // its bottom is 15 px above the view's bottom; height 215, thumbRadius 8 and progress 50
        // give y 92.
        c.drawBitmap(bitmap, 0, (1 - getProgress() / 100f) * (getHeight() - thumbRadius * 2 - 15), progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false for every touch, so the user cannot drag the bar.
        return false;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the size hook with the current size after each change, passing 0 as old width
        // and height; the override swaps these before they reach the superclass.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

}
