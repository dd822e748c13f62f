/*
 * Draws a progress bar by hand as a ring: a light grey full circle, a green arc from the top sized
 * by progress over max, a title at the centre and a subtitle below it. The base ProgressBar keeps
 * progress and max, and onDraw reads them. Each setter stores its text or colour and invalidates,
 * so onDraw runs again. animateProgressTo moves the progress with a one-second ValueAnimator and
 * reports each step to a listener.
 */
package com.dalmeno.rc1.models;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A round progress bar: a ring filled to the progress, with a title and a subtitle inside.
 */
public class CircularProgressBar extends ProgressBar {
    /**
     * In pixels. Used both as the ring's stroke width and as the inset, so the stroke stays inside
     * the view.
     */
    private static final int STROKE_WIDTH = 20;

    public interface ProgressAnimationListener {
        void onAnimationStart();

        void onAnimationProgress(int progress);

        void onAnimationFinish();
    }

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    private String title = "";
    private String subTitle = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style plus setIndeterminate(false) make the bar determinate, so
        // getProgress and getMax carry real values.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        for (Paint paint : new Paint[] {backgroundPaint, progressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(STROKE_WIDTH);
        }
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.rgb(0x1B, 0x5E, 0x20));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(42);
        subTitlePaint.setTextAlign(Paint.Align.CENTER);
        subTitlePaint.setTextSize(24);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The ring fits the shorter side, inset by half a stroke on each edge. A 200 by 300 view
        // gives size 180, bounds from 10 to 190, and centre 100,100.
        float size = Math.min(getWidth(), getHeight()) - STROKE_WIDTH;
        circleBounds.set(STROKE_WIDTH / 2f, STROKE_WIDTH / 2f, size + STROKE_WIDTH / 2f, size + STROKE_WIDTH / 2f);
        canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
        // Starts at -90 degrees, which is the top, and sweeps clockwise. Progress 25 of max 100
        // gives 90 degrees. Math.max keeps a max of 0 from dividing by zero.
        canvas.drawArc(circleBounds, -90, 360f * getProgress() / Math.max(1, getMax()), false, progressPaint);
        // The title's baseline sits on the centre. The subtitle's baseline is one subtitle text
        // size plus 8 pixels lower, which is 32 pixels with size 24.
        canvas.drawText(title, circleBounds.centerX(), circleBounds.centerY(), titlePaint);
        canvas.drawText(subTitle, circleBounds.centerX(), circleBounds.centerY() + subTitlePaint.getTextSize() + 8, subTitlePaint);
    }

    /**
     * Locks like onDraw, so the text cannot change while a frame draws it.
     */
    public synchronized void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public synchronized void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        invalidate();
    }

    public synchronized void setTitleColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    public synchronized void setSubTitleColor(int color) {
        subTitlePaint.setColor(color);
        invalidate();
    }

    /**
     * Moves the progress from start to end in steps, telling the listener each step.
     */
    public void animateProgressTo(int start, int end, final ProgressAnimationListener listener) {
        // Animates whole numbers from start to end, for example 0 to 75, over 1000 ms with the
        // default interpolator.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The listener is called on every step without a null check, so it must not be
                // null.
                int progress = (Integer) animation.getAnimatedValue();
                setProgress(progress);
                listener.onAnimationProgress(progress);
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Android's AnimatorListenerAdapter also calls onAnimationEnd after a cancel, so
                // the listener hears finish in that case too.
                listener.onAnimationFinish();
            }
        });
        animator.start();
    }
}
