// Stand-in for the support library's multidex: one dex file is all there is here, so installing does nothing.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
