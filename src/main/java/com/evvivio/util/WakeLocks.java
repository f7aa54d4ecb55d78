/*
 * Holds partial wake locks in a static map keyed by caller-chosen ids, plus one proximity
 * screen-off lock. An id's lock is created reference-counted on first acquire and acquired again
 * on each later call, so it is let go only after as many releases; releaseWakeLock drops the id
 * from the map once its lock is no longer held. The proximity lock is created lazily, not
 * reference-counted, and is discarded on release.
 */
package com.evvivio.util;

import android.content.Context;
import android.os.PowerManager;

import com.evvivio.common.CompatHelper;
import com.melretia.DebugUtils;

import java.util.HashMap;
import java.util.Set;

public class WakeLocks {
    private static final String tag = WakeLocks.class.getSimpleName();

    /**
     * One lock per id, shared by all callers; access is not synchronized.
     */
    static HashMap<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();

    private static PowerManager.WakeLock proximityLock = null;

    public static void acquireWakeLock(Context context, int id) {
        final PowerManager.WakeLock wakeLock;

        // Reusing the stored lock makes repeated acquires for an id raise its count instead of
        // creating a second lock.
        if (wakeLocks.containsKey(id)) {
            wakeLock = wakeLocks.get(id);
        } else {
            wakeLock = newWakeLock2(context);
        }

        if (wakeLock != null)
            wakeLock.acquire();

        wakeLocks.put(id, wakeLock);
    }

    public static void acquireProximityLock() {
        try {
            if (proximityLock == null) {
                PowerManager powerManager = (PowerManager) com.melretia.CdApplication.appContext.getSystemService(Context.POWER_SERVICE);
                // Not reference-counted, so one release drops it however often it was acquired;
                // the isHeld check below avoids stacking acquires.
                proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "");
                proximityLock.setReferenceCounted(false);
            }
            // Guards with the same monitor as releaseProximityLock.
            synchronized (tag) {
                if (proximityLock != null && !proximityLock.isHeld()) {
                    if (proximityLock != null) {
                        proximityLock.acquire();
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure turns off DebugUtils.animate and records "proximity" as false along with
            // the exception.
            DebugUtils.animate = false;
            CrashlyticsWrapper.setBoolean("proximity", false);
            CrashlyticsWrapper.logException(t, null);
        }
    }

    public static void checkNoWakeLocks() {
        DebugUtils.assertWithMessage(!wakeLocks.isEmpty(), "There supposed to be wake lock here, but there's none! %s %d", wakeLocks, wakeLocks.size());
    }

    public static void noOp(int id) {

    }

    private static PowerManager.WakeLock newWakeLock2(final Context context) {
        PowerManager.WakeLock newWl;
        PowerManager powerManager = (PowerManager) com.melretia.CdApplication.appContext.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running while the screen may turn off.
        newWl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);

        newWl.setReferenceCounted(true);
        return newWl;
    }


    public static void releaseAll() {
        @SuppressWarnings("unchecked")
		HashMap<Integer, PowerManager.WakeLock> list = (HashMap<Integer, PowerManager.WakeLock>) wakeLocks.clone();
        Set<Integer> keySet = list.keySet();
        for (Integer id : keySet) {
            releaseWakeLock(id);
        }
    }

    /**
     * One attempt to release certain lock.
     *
     * @return true if the lock is no longer held.
     */
    public static boolean releaseWakeLock(int id) {
        PowerManager.WakeLock wl = wakeLocks.get(id);
        if ((wl != null) && wl.isHeld()) {
            // Releases once; a lock acquired three times needs three calls before this returns
            // true.
            wl.release();
        }

        if (wl == null || !wl.isHeld()) {
            wakeLocks.remove(id);
            return true;
        }

        return false;
    }

    /**
     * Release lock with support of many attempts to release.
     */
    public static void releaseWakeLockRetrying(int id) {
        int i = 0;
        while (!releaseWakeLock(id)) {
            final int LIMIT_INFINITE = 50;
            // The check fails only after i reaches 51, so the loop gives up after the 52nd
            // unsuccessful attempt, leaving the lock held and mapped.
            if (i++ > LIMIT_INFINITE) {
                DebugUtils.logCrashFormat("infinite loop trying to release %s wake lock!!!", lockName(id));
                return;
            }
        }
    }


    public static void releaseProximityLock() {
        synchronized (tag) {
            try {
                if (proximityLock != null && proximityLock.isHeld()) {
                    CompatHelper.releaseWakeLock(proximityLock);
                }
            } catch (Throwable t) {
                // A failed release turns off DebugUtils.showHints and records "proximity" as
                // false.
                DebugUtils.showHints = false;
                CrashlyticsWrapper.setBoolean("proximity", false);
                CrashlyticsWrapper.logException(t, null);
            }
            // Cleared even when release failed or the lock was not held, so the next
            // acquireProximityLock creates a new lock.
            proximityLock = null;
        }

    }


    private static String lockName(final int id) {
        // Used only to name the id in the give-up log message.
        return "lock#" + id;
    }
}
