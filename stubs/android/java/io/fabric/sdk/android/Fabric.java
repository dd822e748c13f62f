// Stand-in for Fabric: keeps the kits it is started with and only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric(kits);
    }
}
