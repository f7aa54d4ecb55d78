// Stand-in for the Firebase Analytics client, which is not served to this build. It sends
// nothing: every event it is given is written to the log, so the app runs without the service.
// Only the members the app calls are here (AnalyticsLogger).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics(stand-in)";

    private static FirebaseAnalytics instance;

    /** Event names the app logs. */
    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    /** Parameter names the app puts in an event's bundle. */
    public static class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * No check is made of the event name or parameters here, while the real client drops events
     * whose names break its naming rules.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : params.keySet()) {
                sb.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        Log.i(TAG, sb.append('}').toString());
    }
}
