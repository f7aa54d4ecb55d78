/*
 * Receives screen broadcasts. Screen-off clears the shared flag and re-arms the alarms on a
 * background thread. Every other action this receiver gets sets the flag back to true.
 */
package com.melretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvivio.util.BackgroundHandler;

/**
 * Keeps DebugUtils.screenOn in step with the screen. With the screen off the alarms are re-armed
 * from now, since an end under 60 s away is armed with the AlarmManager only while the flag is off.
 */
public class ReceiverScreenOnOff extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            DebugUtils.screenOn = false;
            // Rescheduling is posted to the background handler so the work does not run inside
            // onReceive, which runs on the main thread.
            BackgroundHandler.post(new Runnable() {
                @Override public void run() {
                    SessionCache.rescheduleAlarms(System.currentTimeMillis());
                }
            });
        } else {
            // SCREEN_ON and USER_PRESENT
            DebugUtils.screenOn = true;
        }
    }
}
