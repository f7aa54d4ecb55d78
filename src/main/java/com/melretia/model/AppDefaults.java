/*
 * Holds app-wide defaults as mutable public static fields, and builds new sessions from the seeded
 * default session. Every field is read and written directly; nothing here guards or synchronizes
 * access.
 */
package com.melretia.model;

import android.net.Uri;

import com.melretia.clock.DefaultDataSeeder;
import com.melretia.SessionList;
import com.melretia.SessionWheelFragment;

public class AppDefaults {
    public static String mainActivityName = SessionWheelFragment.class.getName();
    public static boolean loopAlarm = true;
    public static int defaultMode = 1;
    public static Uri defaultUri = null;
    public static boolean replaySession = false;
    public static int colorPrimary = 0xff353535;
    public static int screenTimeoutMode = 1;
    public static long snoozePeriodMs = 5 * 60 * 1000 ; // 5 minutes
    /**
     * Copied once at class load; later changes to snoozePeriodMs do not change timeoutMs.
     */
    public static long timeoutMs = snoozePeriodMs;
    public static int colorSecondary = 0xffbbbbcc;
    public static int defaultSize = 1;
    public static boolean volumeSnoozes = false;
    /**
     * Starts from DefaultDataSeeder's default session and passes 0L and newPk to
     * setPbKey_NoSideEffects, so the caller gets a seeded session carrying the new key.
     */
    public static SessionModel newSession(long newPk) {
        SessionModel s = DefaultDataSeeder.createDefaultSession();
        s.setPbKey_NoSideEffects(0L, newPk);
        return s;
    }

    /**
     * The default ordering is fixed and does not depend on any of the fields above.
     */
    public static SessionList.SortOrder defaultSortOrder() {
        return SessionList.SortOrder.BY_MOST_RECENT_DUE_FIRST;
    }
}
