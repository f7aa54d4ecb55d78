/*
 * Runs work on one HandlerThread started when the class loads, through static helpers that post
 * runnables, post with a delay, cancel them or send messages. All work runs in order on that
 * single thread, so a long task delays the ones behind it. A message with what 0 marks a session
 * obsolete, using the string stored under "c" in the message data.
 */
package com.evvivio.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.model.SessionWrapper;

public final class BackgroundHandler {
    private static final String TAG = BackgroundHandler.class.getSimpleName();

    private static final HandlerThread handlerThread = new HandlerThread(BackgroundHandler.class.getSimpleName());
    private static final Handler handler;

    static {
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "handleMessage: " + msg);
                // Only what 0 is handled; other codes are logged and ignored.
                switch (msg.what) {
                    case 0:
                        SessionCache.markObsolete(msg.obj, msg.getData().getString("c"));
                }
            }
        };
    }

    private BackgroundHandler() {
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    // delay is an absolute time in milliseconds
    public static void postWithDelay(Runnable runnable, long delay, boolean cancel) {
        // removeCallbacks matches by instance, so only earlier posts of this same runnable object
        // are removed.
        if (cancel) {
            handler.removeCallbacks(runnable);
        }

        // Turns the absolute time into the relative delay postDelayed expects; a time 5000 ms
        // ahead gives 5000, and a time already past gives a negative delay, so the runnable runs
        // as soon as the thread is free.
        long relative = delay - System.currentTimeMillis();
        handler.postDelayed(runnable, relative);
    }

    /**
     * Unlike postWithDelay, delay here is already relative, in milliseconds.
     */
    public static void postCheckedWithDelay(Runnable runnable, long delay, boolean cancel) {
        DebugUtils.assertCondition(runnable != null);
        if (cancel) {
            handler.removeCallbacks(runnable);
        }
        handler.postDelayed(runnable, delay);
    }

    public static void sendMessage(int what, Object obj, String banner) {
        Message message = handler.obtainMessage(what);
        message.obj = obj;
        // The banner travels in the message's Bundle under "c", which handleMessage reads back.
        message.getData().putString("c", banner);
        handler.sendMessage(message);
    }

    public static void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Hands the session to its end operation on the background thread, which shows the alert
     * screen for it.
     */
    public static void showAlert(final SessionWrapper sw) {
        post(new Runnable() {
            @Override
            public void run() {
                sw.getPb().getEndOperation_UI().handleAlert(CdApplication.appContext, sw);
            }
        });
    }

}
