/*
 * Forwards logs, keys, the user id and exceptions to Crashlytics through static methods; these
 * rely on initCrashlytics having set up Fabric first. logException also tags each report with the
 * process tag and a per-process crash number, replays the first recorded error ahead of the
 * current one, and dumps session state.
 */
package com.evvivio.util;

import android.support.annotation.Keep;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsWrapper {
    @Keep
    public static void log(String banner) {
        Crashlytics.log(banner);
    }

    @Keep
    public static void log(int priority, String s, String s1) {
        Crashlytics.log(priority, s, s1);
    }

    /**
     * The earliest exception kept by logException, logged again with each later report.
     */
    static private Throwable firstError = null;

    @Keep
    public static void logException(Throwable e, String banner) {
        Crashlytics.setString("PROCESS_ID", DebugUtils.processTag);
        // stepSize is sent as the crash number and grows by one at the end of each call.
        Crashlytics.setLong("CRASH_NO_SAME_PROCESS", DebugUtils.stepSize);

        // On the first call the current exception becomes firstError, so that exception is logged
        // twice, once as the first error and once as the current one.
        if (DebugUtils.stepSize == 1 || firstError == null) {
            firstError = e;
        }

        if (firstError != null) {
            Crashlytics.log("---------- first error ---------- >>");
            Crashlytics.log("[" + firstError.getCause() + "]");
            Crashlytics.logException(firstError);

            StackTraceElement[] stackTrace = firstError.getStackTrace();
            for (StackTraceElement s : stackTrace) {
                Crashlytics.log(s.toString());
            }
            Crashlytics.log("<< ---------- first error ----------");
        }

        Crashlytics.log("---------- Curr Zm ----------");
        // The session cache's state is written to the log before the current exception.
        SessionCache.dumpState("on crash");

        if (banner != null) {
            Crashlytics.log(banner);
        }
        Crashlytics.logException(e);
        DebugUtils.stepSize++;
    }

    public static void setBoolean(String key, boolean value) {
        Crashlytics.setBool(key, value);
    }

    public static void setInt(String key, int value) {
        Crashlytics.setInt(key, value);
    }

    public static void setString(String key, String value) {
        Crashlytics.setString(key, value);
    }

    public static void setUserIdentifier(String processTag2) {
        Crashlytics.setUserIdentifier(processTag2);
    }


    public static void initCrashlytics(CdApplication cdApplication) {
        // disabled(false) keeps crash reporting on.
        Fabric.with(cdApplication, new Crashlytics.Builder().core(
                new CrashlyticsCore.Builder().disabled(false).build()).build());
    }

}
