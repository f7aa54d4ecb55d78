/*
 * Schedules a single RTC_WAKEUP alarm at an absolute wall-clock time. CompatHelper uses it only
 * below KitKat.
 */
package com.evvivio.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public class AlarmHelper {
    public static void  setAlarm(Context context, long alarmTimeT, PendingIntent editor) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeT, editor);
    }
}
