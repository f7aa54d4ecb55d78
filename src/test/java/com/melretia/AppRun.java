/*
 * Test helpers that drive the app's message loops under Robolectric. settle idles every looper for
 * a fixed number of rounds, and pass moves the main looper's clock on and then settles. startMain
 * follows the launcher's intent into the main activity and polls until its root page exists.
 * newProcess resets static fields by reflection and must run before the application is created;
 * stopRunningCountdowns sends one user-action call per active session and settles, so the cache is
 * emptied by the app's own handling.
 */
package com.melretia;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;

import com.evvivio.svg.SvgButton;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.appwidget.TSAppwidgetConfig;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/**
 * Runs what the app has posted: the main looper and its background threads (BackgroundHandler, UiHandler);
 * starts the app from its launcher, as a new process where asked, and stops what a test left running.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Runs every looper's due tasks until none has any left. */
    public static void settle() {
        // Work that one looper's task posts to another looper, already idled in this round, runs
        // in a later round; the count is fixed at five rounds.
        for (int round = 0; round < 5; round++) {
            // The list covers the background threads' loopers as well as the main one, so tasks
            // posted to either are run.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Moves the clock on and runs what falls due meanwhile. */
    public static void pass(Duration duration) {
        // idleFor moves the shadow clock on and runs the main looper's tasks that fall due; settle
        // then runs what those tasks posted to other loopers.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Stops the countdowns a test left running, as the Stop button does, so the next test starts idle. */
    public static void stopRunningCountdowns() {
        // The ids are collected into an array before any call is sent, so the walk over the live
        // cache is finished before the calls' handling touches it.
        android.support.v4.util.LongSparseArray<SessionWrapper> active = SessionCache.getActiveSessions();
        long[] ids = new long[active.size()];
        for (int i = 0; i < ids.length; i++) {
            // Each call names its session by its start time.
            ids[i] = active.valueAt(i).getStartTime();
        }
        for (long id : ids) {
            UXReceiver.sendUxCall(RuntimeEnvironment.getApplication(), com.melretia.pb.PBL.UxCall.newBuilder()
                    .setUserAction(9).setSessionId(id).setTimestamp(System.currentTimeMillis()).build());
        }
        // The sent calls are handled here, so the cache is empty before the next test's newProcess
        // runs.
        settle();
    }

    /**
     * Static state as a new process has it (Robolectric keeps the app's statics from test to test):
     * no database helper on an earlier test's file, no cached sessions, plans or operations, no widget
     * registered or being configured, no overlay session, no screen listening for session messages,
     * no task queued on the background thread, no click throttle, settings read again. Call before
     * the application is created.
     */
    public static void newProcess() {
        // The helper an earlier test opened is closed before the field is cleared; otherwise it
        // would stay open on that test's database file.
        SessionDatabase earlier = ReflectionHelpers.getStaticField(SessionDatabase.class, "instance");
        if (earlier != null) {
            earlier.close();
        }
        ReflectionHelpers.setStaticField(SessionDatabase.class, "instance", null);
        // The caches are cleared in place: the collection objects kept in the static fields stay,
        // only their entries go.
        for (String cache : new String[]{"activeSessions", "inactiveSessions"}) {
            ((LongSparseArray<?>) ReflectionHelpers.getStaticField(SessionCache.class, cache)).clear();
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SessionCache.class, "pbCache")).clear();
        ReflectionHelpers.setStaticField(SessionCache.class, "pendingSession", null);
        ReflectionHelpers.setStaticField(SessionCache.class, "editingSession", null);
        SessionCache.nextAlarmSessionId = -1L;
        ((LongSparseArray<?>) ReflectionHelpers.getStaticField(OperationsHelper.class, "cache")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(TSBgService.class, "widgets")).clear();
        ReflectionHelpers.setStaticField(TSBgService.class, "scheduler", null);
        // INVALID_APPWIDGET_ID stands for no widget being configured.
        ReflectionHelpers.setStaticField(TSAppwidgetConfig.class, "widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        ReflectionHelpers.setStaticField(SessionUtil.class, "sessionHandler", null);
        ReflectionHelpers.setStaticField(SvgButton.class, "lastClickTime", 0L);
        ReflectionHelpers.setField(AppPreferences.getInstance(), "prefs", null);
        DebugUtils.lastDuration = -3;
        ((Handler) ReflectionHelpers.getStaticField(BackgroundHandler.class, "handler")).removeCallbacksAndMessages(null);
    }

    /** Starts the app from the launcher and waits for the main screen's page. */
    public static ActivityController<CdActivity> startMain() {
        // Anything left pending is run first, so the launch starts from an idle queue.
        settle();
        // setup() takes the launcher through create, start and resume; the activity it starts is
        // only recorded by Robolectric, not launched.
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The recorded intent is what builds the main activity, so it gets the same extras the
        // launcher put in.
        ActivityController<CdActivity> main = Robolectric.buildActivity(CdActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // Polls in 100 ms steps, at most 50 of them, so the page gets up to 5 seconds of simulated
        // time to appear.
        for (int i = 0; i < 50 && page(main.get()) == null; i++) {
            pass(Duration.ofMillis(100));
        }
        // A further second lets the page's own posted work finish before the caller looks at it.
        pass(Duration.ofSeconds(1));
        return main;
    }

    /**
     * Returns the fragment in the root placeholder, or null while none has been added.
     */
    public static Fragment page(CdActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
    }
}
