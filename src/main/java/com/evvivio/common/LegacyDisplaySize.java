/*
 * Oldest display-size path: stores the deprecated width and height getters in DebugUtils.maxIndex
 * and minIndex.
 */
package com.evvivio.common;

import android.view.Display;

import com.melretia.DebugUtils;

public class LegacyDisplaySize {
    static public void updateScreenSize(Display display) {
        //noinspection deprecation
        DebugUtils.maxIndex = display.getWidth();
        //noinspection deprecation
        DebugUtils.minIndex = display.getHeight();
    }
}
