/*
 * Holds calls that need API 11: dispatching a broadcast asynchronously through goAsync, and
 * setting the inBitmap and inMutable fields of BitmapFactory.Options.
 */
package com.evvivio.common;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.WakeLocks;
import com.melretia.IntentCallback;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GoAsyncBroadcastHelper {
    static private GoAsyncBroadcastHelper instance = null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static public void dispatchBroadcastAsync(final IntentCallback callback, BroadcastReceiver broadcastReceiver, final Context context, final Intent intent, final int intentIndex) {
        // goAsync keeps the broadcast open past onReceive until finish is called, so this must run
        // inside the receiver's onReceive.
        final BroadcastReceiver.PendingResult pendingResult = broadcastReceiver.goAsync();

        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceive2(context, intent);
                if (pendingResult != null) {
                   // finish runs before the wake lock is released, so the device stays awake until
                   // the broadcast is reported complete.
                   pendingResult.finish();
                }
                WakeLocks.releaseWakeLock(intentIndex);
            }
        });
    }

    static public void setInBitmap(BitmapFactory.Options options, Bitmap bitmap) {
        options.inBitmap = bitmap;
    }

    static public void setInMutable(BitmapFactory.Options options, boolean inMutable) {
        options.inMutable = inMutable;
    }
}
