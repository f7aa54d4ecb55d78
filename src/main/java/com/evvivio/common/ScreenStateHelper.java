/*
 * Wraps PowerManager.isScreenOn for devices below API 20; newer ones use PowerStates.
 */
package com.evvivio.common;

import android.os.PowerManager;

@SuppressWarnings("deprecation")
public class ScreenStateHelper {
    static public boolean isScreenOn(PowerManager powerManager) {
        return powerManager.isScreenOn();
    }
}
