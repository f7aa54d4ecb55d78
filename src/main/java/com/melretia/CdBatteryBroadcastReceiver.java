/*
 * Tracks battery and charger changes in static flags and forwards every such broadcast to
 * SessionUtil.sendSessionMessage.
 */
package com.melretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evvivio.util.SessionUtil;

public class CdBatteryBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = CdBatteryBroadcastReceiver.class.getSimpleName();

    /**
     * Power status is checked once before registering, because these four actions are only sent
     * when the state changes.
     */
    static void registerBatteryReceiver(final Context context) {
        SessionUtil.checkPowerStatus(context);

        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(new CdBatteryBroadcastReceiver(), filter);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Low battery sets lastIndex to -1, while battery okay and power connected set it to 20;
        // only connect and disconnect change needsRedraw.
        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            DebugUtils.lastIndex = -1;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            DebugUtils.needsRedraw = true;
            DebugUtils.lastIndex = 20;
        } else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
            DebugUtils.lastIndex = 20;
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            DebugUtils.needsRedraw = false;
        }

        // Runs for each of the four actions, after the flags are updated.
        SessionUtil.sendSessionMessage(240, intent.getAction(), 500);
    }

}
