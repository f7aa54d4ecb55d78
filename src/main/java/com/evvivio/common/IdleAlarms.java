/*
 * Schedules an exact alarm that may fire even while the device is in idle mode, using the API 23
 * AlarmManager call.
 */
package com.evvivio.common;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public class IdleAlarms {
	@TargetApi(23)
	public static void setExactWhileIdle(Context context,int type,long triggerAtMillis,PendingIntent operation)
	{
	        // Looks up AlarmManager by class, an overload that also needs API 23.
	        context.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(type, triggerAtMillis, operation);

	
	}
	

}
