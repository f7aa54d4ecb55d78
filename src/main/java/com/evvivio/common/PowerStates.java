/*
 * Reports whether the device is ready to interact with the user, using the API 20 PowerManager
 * call.
 */
package com.evvivio.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.PowerManager;

@TargetApi(20)
@SuppressLint("NewApi")
public class PowerStates {
	
	public static boolean isScreenInteractive(PowerManager pm){
		return pm.isInteractive();
	}
}
