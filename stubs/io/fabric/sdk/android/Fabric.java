// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts crash reporting kits; the real SDK isn't served.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            // This only logs, while Fabric initializes each kit.
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
