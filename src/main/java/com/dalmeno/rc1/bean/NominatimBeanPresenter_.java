/*
 * Creates NominatimBeanPresenter instances tied to an Android Context and runs initialisation
 * immediately. getInstance_ and rebind both store the context, copy it into mainActivity when it
 * is a MainActivity and otherwise log a warning, and then call init.
 */
package com.dalmeno.rc1.bean;

import android.content.Context;
import android.util.Log;

import com.dalmeno.rc1.activity.MainActivity;

public final class NominatimBeanPresenter_
        extends com.dalmeno.rc1.bean.NominatimBeanPresenter
{

    private Context context;

    private NominatimBeanPresenter_(Context context) {
        this.context = context;
        init_();
    }

    public static com.dalmeno.rc1.bean.NominatimBeanPresenter_ getInstance_(Context context) {
        return new com.dalmeno.rc1.bean.NominatimBeanPresenter_(context);
    }

    private void init_() {
        // With any other Context, mainActivity keeps whatever value it already had, and
        // NominatimBean.init dereferences it to reach the cache directory.
        if (context instanceof MainActivity) {
            this.mainActivity = ((MainActivity) context);
        } else {
            Log.w("NominatimBeanPresenter_", ("Due to Context class " +context.getClass().getSimpleName())+", the @RootContext MainActivity won't be populated");
        }
        init();
    }

    /**
     * Reruns the whole initialisation, so a fresh dependency component is built and
     * networkNominatim is injected again.
     */
    public void rebind(Context context) {
        this.context = context;
        init_();
    }

}
