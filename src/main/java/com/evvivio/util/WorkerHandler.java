/*
 * Runs posted Runnables one at a time, in order, on a single background thread that starts when
 * the class loads; delayed posts and cancellation go through the same Handler.
 */
package com.evvivio.util;

import android.os.Handler;
import android.os.HandlerThread;

public final class WorkerHandler {

    private static final HandlerThread handlerThread = new HandlerThread("MySoundHandler");
    private static final Handler handler;

    static {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static void post( Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public static void cancelAll() {
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    public static void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }
}
