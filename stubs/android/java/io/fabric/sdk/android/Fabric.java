// Stand-in for Fabric: starting its kits only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
