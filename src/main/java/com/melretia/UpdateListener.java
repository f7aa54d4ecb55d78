/*
 * Broadcast receiver that takes the package name from the intent's data URI and, when it is this
 * app's package, records a crash-reporting key marking a start from an update.
 */
package com.melretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvivio.util.CrashlyticsWrapper;

public class UpdateListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent == null ? "null intent"
			    :(intent.getData() == null ? "no data": intent.getData().getSchemeSpecificPart());
		if ("com.melretia.presenter".equals(packageName)) {
			CrashlyticsWrapper.setString("service_lifecycle", "start from update");
		}
		
	}

}
