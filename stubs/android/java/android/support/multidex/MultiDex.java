// Stand-in for the support library's multidex: one dex file is all there is here, so installing does nothing.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
