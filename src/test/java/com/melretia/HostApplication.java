/*
 * Stands in for the app's Application in tests and sends the sticky battery broadcast before the
 * app's own startup runs.
 */
package com.melretia;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The real application, started the way a device starts it, with the state a device always has
 * before any app runs: the sticky battery broadcast (Robolectric sends none of its own).
 */
public class HostApplication extends CdApplication {

    @Override
    public void onCreate() {
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Called after the broadcast, so anything that registers for battery changes during
        // startup receives this intent at once.
        super.onCreate();
    }
}
