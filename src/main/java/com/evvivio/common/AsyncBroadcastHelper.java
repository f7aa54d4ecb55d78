/*
 * Handles a broadcast off the main thread on devices below Honeycomb by posting the callback to
 * BackgroundHandler. The wake lock that CompatHelper.sendBroadcastAsync acquired under wakelockId
 * is released only after onReceive2 returns, so the device stays awake for the whole callback.
 */
package com.evvivio.common;

import android.content.Context;
import android.content.Intent;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.WakeLocks;
import com.melretia.IntentCallback;

public class AsyncBroadcastHelper {
    public static void dispatchBroadcast(final IntentCallback callback, final Context context, final Intent intent, final int wakelockId) {
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                WakeLocks.checkNoWakeLocks();
                callback.onReceive2(context, intent);
                WakeLocks.checkNoWakeLocks();

                WakeLocks.releaseWakeLock(wakelockId);
            }
        });
    }
}
