package com.melretia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Runs what the app has posted: the main looper and its background threads (BackgroundHandler, UiHandler). */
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
}
