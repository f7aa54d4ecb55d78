package com.melretia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Runs what the app has posted: the main looper and its background threads (BackgroundHandler, UiHandler);
 * starts the app from its launcher and stops what a test left running.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Runs every looper's due tasks until none has any left. */
    public static void settle() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Moves the clock on and runs what falls due meanwhile. */
    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Stops the countdowns a test left running, as the Stop button does, so the next test starts idle. */
    public static void stopRunningCountdowns() {
        android.support.v4.util.LongSparseArray<SessionWrapper> active = SessionCache.getActiveSessions();
        long[] ids = new long[active.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = active.valueAt(i).getStartTime();
        }
        for (long id : ids) {
            UXReceiver.sendUxCall(RuntimeEnvironment.getApplication(), com.melretia.pb.PBL.UxCall.newBuilder()
                    .setUserAction(9).setSessionId(id).setTimestamp(System.currentTimeMillis()).build());
        }
        settle();
    }

    /** Starts the app from the launcher and waits for the main screen's page. */
    public static CdActivity startMain() {
        settle();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        CdActivity main = Robolectric.buildActivity(CdActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 50 && page(main) == null; i++) {
            pass(Duration.ofMillis(100));
        }
        pass(Duration.ofSeconds(1));
        return main;
    }

    public static Fragment page(CdActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
    }
}
