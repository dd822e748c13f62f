/*
 * Wraps Test with a stored context and registers itself as a view-change listener, so each
 * onViewChanged notification runs test(); rebind swaps the context and registers again.
 */
package com.dalmeno.rc1.api;

import android.content.Context;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Test_
    extends Test
    implements OnViewChangedListener
{

    private Context context_;

    private Test_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a fresh instance, and nothing is cached.
     */
    public static Test_ getInstance_(Context context) {
        return new Test_(context);
    }

    private void init_() {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        test();
    }

}
