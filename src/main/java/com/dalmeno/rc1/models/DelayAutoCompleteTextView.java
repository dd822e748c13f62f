/*
 * Delays suggestion filtering until typing pauses. Each call to performFiltering cancels the
 * filter still waiting and posts a new one to the main thread 600 ms later. Only the last text in
 * a burst of typing reaches the real filtering.
 */
package com.dalmeno.rc1.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that asks for suggestions only once typing has paused.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private static final long DELAY = 600;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
        // A null token removes every callback and message of this handler, which here means only
        // the earlier waiting filter.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The outer class must name super explicitly, because plain super inside the
                // anonymous Runnable would mean Runnable's parent.
                DelayAutoCompleteTextView.super.performFiltering(text, keyCode);
            }
        }, DELAY);
    }
}
