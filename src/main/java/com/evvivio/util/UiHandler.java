/*
 * Runs code on the main thread through one static Handler bound to the main Looper. Every post,
 * delay and removal goes through that shared handler, so removals affect all posts made here or
 * through getMainHandler.
 */
package com.evvivio.util;

import android.os.Handler;
import android.os.Looper;

import com.melretia.DebugUtils;

import java.util.concurrent.TimeUnit;

/**
 * Used for UI Thread tasks.
 */
public final class UiHandler {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final static Handler getMainHandler() {
        return mainHandler;
    }

    public final static void post(final Runnable runnable) {
        // When getThreadKind() reports 1 the runnable runs at once on the calling thread;
        // otherwise it is queued.
        if (SessionUtil.getThreadKind() == 1) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public final static void postDelayed(final Runnable runnable, long millis) {
        DebugUtils.assertWithMessage(millis > -5000, "%s", millis);
        // Delays of 14 days or more are dropped without posting anything.
        if (millis < TimeUnit.DAYS.toMillis(14)) {
            mainHandler.postDelayed(runnable, millis);
        }
    }

    /**
     * @param startNow - whether pending posts of the runnable are removed first.
     */
    public final static void postDelayedReplacing(final Runnable runnable, long millis, final boolean startNow)   {
        DebugUtils.assertCondition(runnable != null);

        // Without startNow earlier posts stay queued, so the runnable can run once per post.
        if (startNow)
            mainHandler.removeCallbacks(runnable);
        mainHandler.postDelayed(runnable, millis);
    }

    public static void removeAll() {
        // A null token clears every pending callback and message on the shared handler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static void removeCallbacks(final Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

}
