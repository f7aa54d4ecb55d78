/*
 * Schedules a PendingIntent to fire at an exact time through the system AlarmManager; the class is
 * annotated for API level 19, where setExact first exists.
 */
package com.evvivio.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

@TargetApi(19)
@SuppressLint("NewApi")
public class ExactAlarms {

	private static final String TAG = ExactAlarms.class.getSimpleName();

	/**
	 * triggerAtMillis is read against the clock chosen by type.
	 */
	public static void setExact2(Context context, int type,
								 long triggerAtMillis, PendingIntent operation) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setExact(type, triggerAtMillis, operation);
	}
}
