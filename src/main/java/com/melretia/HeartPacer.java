/*
 * Handles a broadcast by passing it to CompatHelper.sendBroadcastAsync with itself as the
 * callback; the work then arrives in onReceive2, which reschedules the session cache's alarms from
 * the current wall-clock time.
 */
package com.melretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvivio.common.CompatHelper;

public class HeartPacer extends BroadcastReceiver implements IntentCallback {

    @Override
    public void onReceive(Context context, Intent intent) {
        CompatHelper.sendBroadcastAsync(this, this, context, intent, 14);
    }

    void recordHeartbeat(Context context, Intent intent) {
        long now = System.currentTimeMillis();
        SessionCache.rescheduleAlarms(now);
    }

    @Override
    public void onReceive2(Context context, Intent intent) {
        recordHeartbeat(context, intent);
    }
}
