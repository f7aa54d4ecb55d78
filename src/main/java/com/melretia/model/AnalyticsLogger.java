/*
 * Sends app events to Firebase Analytics through one lazily created FirebaseAnalytics instance
 * that all the static log methods share. Screen views, session UX markers and generic
 * category/action/label/value events are logged on the calling thread. Rating-prompt events are
 * posted to BackgroundHandler instead, mapped onto a smaller set of event names and given the
 * prompt count and the days since the recorded first launch.
 */
package com.melretia.model;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.melretia.CdApplication;

public class AnalyticsLogger {
    /**
     * Starts as the class-load time and is replaced by the FirebaseInstanceId creation time the
     * first time getAnalytics runs; logRateEvent reads it to count days.
     */
    static long firstLaunchTime;
    private static FirebaseAnalytics analytics;

    static {
        firstLaunchTime = System.currentTimeMillis();
    }

    private static FirebaseAnalytics getAnalytics() {

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(CdApplication.appContext);
            // The replacement happens only here, so firstLaunchTime keeps the class-load time
            // until some log call has reached getAnalytics.
            firstLaunchTime = FirebaseInstanceId.getInstance().getCreationTime();
        }
        return analytics;
    }

    public static void logViewItem(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        getAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    public static void logRateEvent(String eventName) {

        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                int rateShownCount = AppPreferences.getInt(AppPreferences.IntPref.rating_ask_count, 0);
                String eventName2 = "rate_me_shown";
                String param_source = "popup";

                Bundle params = new Bundle();
                // Whole days by integer division by 86,400,000 ms, so 36 hours gives 1. This runs
                // before getAnalytics below, so on the process's first analytics call the
                // class-load time is still the base.
                long daysAfterInstallation = (System.currentTimeMillis() - firstLaunchTime) / 86400000L;
                params.putLong("days_since_creation", daysAfterInstallation);
                params.putLong("ask_count", rateShownCount);

                // A switch on a null String throws NullPointerException inside the posted
                // Runnable; any name not listed keeps the defaults rate_me_shown and popup.
                switch (eventName) {
                    // rate_abort and rate_later both log rate_me_aborted and differ only in the
                    // excuse parameter.
                    case "rate_abort":
                        params.putString("excuse", "abort");
                        eventName2 = "rate_me_aborted";
                        break;
                    case "rate_later":
                        params.putString("excuse", "later");
                        eventName2 = "rate_me_aborted";
                        break;
                    case "rate_not":
                        eventName2 = "rate_me_declined";
                        break;
                    case "rate_ok":
                        eventName2 = "rate_me_complete";
                        break;
                    case "rate_shown":
                        eventName2 = "rate_me_shown";
                        break;

                    case "rate_banner_shown":
                        eventName2 = "rate_me_shown";
                        param_source = "banner";
                        break;
                    case "rate_banner_ok":
                        eventName2 = "rate_me_complete";
                        param_source = "banner";
                        break;

                }

                params.putString("source", param_source);

                getAnalytics().logEvent(eventName2, params);
            }
        });
    }

    public static void logSessionUx(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("ux", eventName);


        getAnalytics().logEvent("session_ux", bundle);
    }

    public static void logGenericEvent(String category, String action, String label, long value) {
        Bundle bundle = new Bundle();
        // Null strings and a value of exactly 0 are left out of the bundle, so a real zero value
        // is never sent.
        if (category != null) {
            bundle.putString("category", category);
        }
        if (action != null) {
            bundle.putString("action", action);
        }
        if (label != null) {
            bundle.putString("label", label);
        }
        if (value != 0) {
            bundle.putLong("value", value);
        }
        getAnalytics().logEvent("generic_event", bundle);
    }
}
