/*
 * A deprecated broadcast receiver: every broadcast it receives is reported through
 * DebugUtils.logCrashFormat, and nothing else happens.
 */
package com.melretia.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melretia.DebugUtils;

@Deprecated
public class TSCountdownWidgetActions extends BroadcastReceiver {
    private static final String TAG = TSCountdownWidgetActions.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugUtils.logCrashFormat("Deprecated");
    }
}
