/*
 * Handles an alarm broadcast. onReceive passes the intent to CompatHelper.sendBroadcastAsync with
 * this receiver as the IntentCallback, and onReceive2 does the work under a wake lock. It refills
 * an empty session cache from the database, then reschedules alarms from the current time, unless
 * nothing is left to alarm for.
 */
package com.melretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.WakeLocks;
import com.melretia.model.SessionWrapper;
import com.melretia.ui.AdapterAlertsSw;

public class AlarmReceiver extends BroadcastReceiver implements IntentCallback {

    private final static String TAG = AlarmReceiver.class.getSimpleName();

    @Override public void onReceive(final Context context, final Intent intent) {
        CompatHelper.sendBroadcastAsync(this, this, context, intent, 10);
    }

    /**
     * Wake lock 11 is held from the start, and this method releases it only on the early return
     * taken when no sessions and no alerts exist.
     */
    @Override public void onReceive2(final Context context, final Intent intent) {
        WakeLocks.acquireWakeLock(context, 11);
        boolean refresh = false;
        if (SessionCache.getActiveSessions().size() == 0) {
            SessionCache.reloadFromDb(context);
            android.support.v4.util.LongSparseArray<SessionWrapper> pSessions = SessionCache.getActiveSessions();
                if (pSessions.size() > 0) {
                    final long now = System.currentTimeMillis();
                    for (int i = 0; i < pSessions.size(); i++) {
                        SessionWrapper sw = pSessions.valueAt(i);
                        if (sw != null) {
                            refresh = refresh || sw.shouldSkip(now);
                        }
                    }
                } else if (!AdapterAlertsSw.hasAlerts()) {
                    DebugUtils.logCrashFormat("happens?");
                    WakeLocks.releaseWakeLock(11);
                    return;
                }
            }

        // Reached when the cache was already filled, or when a session or alert remains after the
        // reload.
        SessionCache.rescheduleAlarms(System.currentTimeMillis());
    }
}
