/*
 * Holds calls that need API 17: reading real display metrics and generating view ids. CompatHelper
 * calls them only on JELLY_BEAN_MR1 and newer.
 */
package com.evvivio.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.melretia.DebugUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class Api17Helper {
    /**
     * Writes the width in pixels into DebugUtils.maxIndex and the height into minIndex, the same
     * pairing the other display-size paths use.
     */
    static void readDisplayMetrics(Display display) {
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        DebugUtils.maxIndex = dm.widthPixels;
        DebugUtils.minIndex = dm.heightPixels;
    }

    static public int newViewId() {
        return View.generateViewId();
    }
}
