/*
 * Wraps platform calls that need API 21, so callers only pass arguments; the methods share no
 * state and can be called in any order.
 */
package com.evvivio.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

@TargetApi(21)
public class LollipopCompat {
    public static void speakUtterance(TextToSpeech tts, CharSequence text) {
        // QUEUE_FLUSH drops speech already queued, and the text doubles as the utterance id, so
        // progress callbacks identify each utterance by its wording.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.toString());
    }

    public static void releaseWakeLock(PowerManager.WakeLock wl) {
        wl.release(1);
    }

    public static void setStatusBarColor2(Activity activity, int statusBarColor) {
        // A null activity or window turns the call into a no-op; the same check guards the
        // navigation bar color below.
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().setStatusBarColor(statusBarColor);
        }
    }

    public static void setNavigationBarColor2(Activity activity, int color) {
        if (!(activity == null || activity.getWindow() == null)) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }

    @TargetApi(21)
    public static void setAlarmClock2(Context context,
                                      int type, long triggerAtMillis, PendingIntent operation) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, operation), operation);
    }

    public static void setRingtoneLegacyStreamType(Ringtone ringtone, int streamTypeAlarm) {
        // Maps a legacy stream constant onto AudioAttributes, the form ringtones accept from API
        // 21.
        ringtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamTypeAlarm).build());
    }
}
