// Stand-in for the Crashlytics crash-reporting client, which is not served to this build. Nothing
// is reported anywhere: the log lines, custom keys, user id and exceptions it is given are written
// to the log, so the app runs without the service. Only the members the app calls are here
// (CrashlyticsWrapper, SessionCache, RootFrame, DebugUtils).
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final String TAG = "Crashlytics(stand-in)";

    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    public String toString() {
        return "Crashlytics(" + core + ")";
    }

    public static void log(String msg) {
        Log.d(TAG, "log: " + msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Only a warning goes to the log; the real client records the exception as a non-fatal issue
     * for its next report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user id = " + identifier);
    }

    public static class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
