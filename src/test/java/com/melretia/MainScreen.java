/*
 * Wraps the main activity for screen tests: open sets the wall clock and the alarm volume, pauses
 * the background looper and starts the app through AppRun, and the instance methods then drag the
 * wheel and press action bar buttons by sending MotionEvents to the decor view. Every user step
 * ends in settle or a longer AppRun.pass, so work posted to the background thread and the answers
 * posted back run in a fixed order on the virtual clock. The controller kept from startup lets
 * close run the rest of the lifecycle, and restart builds the Application anew over the data a run
 * left behind.
 */
package com.melretia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvivio.svg.SvgButton;
import com.evvivio.util.BackgroundHandler;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/**
 * The main screen as a user meets it: started from the launcher, touched with the finger. Tests
 * using it run on the PHONE qualifiers with the app's packages and Joda-Time instrumented (so all
 * of the app reads Robolectric's clock) and a lazily created application.
 */
final class MainScreen {

    final CdActivity activity;
    /**
     * Kept so that close can take this same activity through pause, stop and destroy.
     */
    private final ActivityController<CdActivity> controller;

    private MainScreen(ActivityController<CdActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Qualifiers of a 720 x 1280 px phone, the size of the PNGs that Screens writes. */
    static final String PHONE = "w360dp-h640dp-xhdpi";

    /** Monday 2 March 2026, 09:00 local time: the wall clock when the app starts. */
    static final long MORNING = LocalDateTime.of(2026, 3, 2, 9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    /**
     * Sets the wall clock to MORNING unless it is later (tests run with a lazily created
     * application, so the app starts at that time), starts the launcher, follows it to the main screen and lets the wheel
     * page come up.
     */
    static MainScreen open() {
        // The clock never moves back: a run that is already past MORNING keeps its later time.
        if (ShadowSystem.currentTimeMillis() < MORNING) {
            SystemClock.setCurrentTimeMillis(MORNING);
        }
        // A phone with its alarm volume up (Robolectric's is 0, which the app warns about over the buttons).
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        // Paused before the app starts, so no background task runs ahead of the first settle.
        backgroundThreads(true);
        MainScreen screen = new MainScreen(AppRun.startMain());
        settle();
        return screen;
    }

    /**
     * Pauses (or lets run again) the app's BackgroundHandler thread, so that its tasks run only
     * when AppRun runs them, never beside the main thread: the app reads its theme's digit list
     * there while the screen rebuilds it, and on a free-running thread that race can throw.
     */
    static void backgroundThreads(boolean paused) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers are matched by thread name; when no such thread exists yet, nothing is
            // paused or resumed.
            if ("BackgroundHandler".equals(looper.getThread().getName())) {
                ShadowPausedLooper shadow = (ShadowPausedLooper) shadowOf(looper);
                if (paused) {
                    shadow.pause();
                } else {
                    shadow.unPause();
                }
            }
        }
    }

    /** The user leaves the main screen: it is paused, stopped and destroyed. */
    void close() {
        // The calls follow Android's lifecycle order; settle then runs what the teardown posted.
        controller.pause().stop().destroy();
        AppRun.settle();
    }

    /**
     * The process is killed and started again, as Android does after a force stop: the app's
     * alarms go with it, its statics start empty, and the Application is created anew over the
     * data it left. Close the screen first.
     */
    static void restart(ShadowAlarmManager alarms) {
        for (int i = 0; i < SessionCache.getActiveSessions().size(); i++) {
            // Each active session's pending background tasks are dropped first, since a killed
            // process would run none of them.
            BackgroundHandler.cancel(SessionCache.getActiveSessions().valueAt(i));
        }
        while (alarms.getNextScheduledAlarm() != null) {
            // a force stop cancels every alarm of the app
        }
        Application app = RuntimeEnvironment.getApplication();
        // onTerminate and onCreate are called on one and the same Application object;
        // AppRun.newProcess between them takes the place of a fresh process.
        app.onTerminate();
        AppRun.newProcess();
        app.onCreate();
        AppRun.settle();
    }

    SessionWheelFragment page() {
        return (SessionWheelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
    }

    SessionWrapper session() {
        return page().getSession();
    }

    /** Drags the wheel at x (a fraction of the width) up by the given pixels and lets it settle. */
    void dragWheel(float xFraction, int upPx) {
        View decor = activity.getWindow().getDecorView();
        // The drag starts at mid height and moves in ten equal steps: 300 px gives points 30, 60
        // and so on up to 300 px above the start, so the wheel sees a steady finger rather than a
        // jump.
        float x = decor.getWidth() * xFraction, y = decor.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(MotionEvent.ACTION_MOVE, x, y - upPx * step / 10f);
        }
        touch(MotionEvent.ACTION_UP, x, y - upPx);
        // Three seconds let the wheel's motion end and its new value settle.
        AppRun.pass(Duration.ofSeconds(3));
    }

    /** The action bar button showing the given icon, or null when the screen shows none. */
    SvgButton button(String icon) {
        return activity.getRootFrame().findButtonByKey(icon);
    }

    /** Taps the action bar button showing the given icon and lets the app act on it. */
    void press(String icon) {
        SvgButton button = button(icon);
        if (button == null) {
            StringBuilder shown = new StringBuilder();
            // childButtons is read by reflection only to list the icons on screen in the failure
            // message.
            for (SvgButton b : ReflectionHelpers.<List<SvgButton>>getField(activity.getRootFrame(), "childButtons")) {
                shown.append(' ').append(b.getIdentifier());
            }
            throw new AssertionError("no button " + icon + " among" + shown);
        }
        Rect r = bounds(button);
        // Down and up at the same point with no time passed in between make a tap, not a long
        // press.
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        settle();
    }

    /**
     * Lets a second pass in two halves: what the background thread posts back to the screen
     * during the first half (a UX call's answer, say) is delivered in the second.
     */
    static void settle() {
        AppRun.pass(Duration.ofMillis(500));
        AppRun.pass(Duration.ofMillis(500));
    }

    /** Holds a finger on the action bar button showing the given icon until it counts as a long press. */
    void longPress(String icon) {
        Rect r = bounds(button(icon));
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        // A second held down is well past the platform's long-press timeout, so the button reports
        // a long press instead of a tap.
        AppRun.pass(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        settle();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time equals event time, and metaState 0 means no modifier keys.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // Dispatching at the decor view sends the event through the whole view tree, the way a
        // real touch travels.
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        // The event goes back to the pool once it has been dispatched.
        e.recycle();
    }

    private static Rect bounds(SvgButton button) {
        try {
            // bounds is a private field of SvgButton holding where it is drawn; a reflection error
            // becomes an assertion failure, so the test fails plainly.
            Field f = SvgButton.class.getDeclaredField("bounds");
            f.setAccessible(true);
            return (Rect) f.get(button);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
