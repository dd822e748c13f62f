/*
 * Context-bound form of NominatimBean. Construction and rebind record the context, then set
 * mainActivity when the context is a MainActivity or log a warning otherwise, and finally run init
 * to build the dependency component.
 */
package com.dalmeno.rc1.bean.core;

import android.content.Context;
import android.util.Log;

import com.dalmeno.rc1.activity.MainActivity;

public final class NominatimBean_
        extends NominatimBean
{

    private Context context;

    private NominatimBean_(Context context) {
        this.context = context;
        init_();
    }

    public static NominatimBean_ getInstance_(Context context) {
        return new NominatimBean_(context);
    }

    private void init_() {
        // init reads mainActivity right after this check, so a context that is not a MainActivity
        // works only if mainActivity was already set.
        if (context instanceof MainActivity) {
            this.mainActivity = ((MainActivity) context);
        } else {
            Log.w("NominatimBean_", ("Due to Context class " +context.getClass().getSimpleName())+", the @RootContext MainActivity won't be populated");
        }
        init();
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

}
