/*
 * On a boot broadcast, stores the wall-clock time the device booted as current time minus time
 * since boot, so 1,000,000 minus 200,000 stores 800,000; loadSettings later checks the clock
 * against it.
 */
package com.melretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.CrashlyticsWrapper;

public class BootListener extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        long sinceBootMs = SystemClock.elapsedRealtime();
        long sinceEpochMs = System.currentTimeMillis();

        AppPreferences.getInstance().putLong(
                AppPreferences.LongPref.boot_ts, sinceEpochMs - sinceBootMs);

        CrashlyticsWrapper.setString("service_lifecycle", "start from boot");
    }
}
