// Stand-in for the Fabric kit loader, which is not served to this build. Starting a kit only
// writes it to the log (CrashlyticsWrapper.initCrashlytics is the one caller).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric(stand-in)";

    /**
     * Only logs each kit, unlike real Fabric, which starts the kits and returns a Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, "with " + context.getClass().getSimpleName() + ": " + kit);
        }
    }
}
