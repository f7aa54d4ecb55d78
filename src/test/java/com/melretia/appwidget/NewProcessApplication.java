/*
 * Makes each test's application start look like a fresh process at one fixed wall-clock time, by
 * setting the clock and clearing statics through AppRun before the host application's own onCreate
 * runs.
 */
package com.melretia.appwidget;

import android.os.SystemClock;

import com.melretia.AppRun;
import com.melretia.HostApplication;

/**
 * The host application started as a new process at a fixed wall-clock time: the app's statics are
 * cleared before its start tasks are posted (Robolectric keeps them from test to test, and the
 * background thread runs the start tasks at once).
 */
public class NewProcessApplication extends HostApplication {

    @Override
    public void onCreate() {
        SystemClock.setCurrentTimeMillis(1797238800000L); // 2026-12-14 09:00 UTC
        AppRun.newProcess();
        super.onCreate();
    }
}
