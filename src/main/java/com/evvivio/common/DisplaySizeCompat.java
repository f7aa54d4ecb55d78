/*
 * For API 13–16, reads the display size with Display.getSize into DebugUtils.maxIndex (width) and
 * minIndex (height). It then asserts that both values equal the resources' display metrics and the
 * values from Display.getMetrics.
 */
package com.evvivio.common;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.melretia.CdApplication;
import com.melretia.DebugUtils;

public class DisplaySizeCompat {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    static void readDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        DebugUtils.maxIndex = size.x;
        DebugUtils.minIndex = size.y;

        Resources res = CdApplication.appContext.getResources();
        DisplayMetrics dmp = res.getDisplayMetrics();

        // A mismatch is reported with both numbers, for example "720 != 768" when getSize gives
        // 720 and the metrics give 768.
        DebugUtils.assertWithMessage(DebugUtils.maxIndex == dmp.widthPixels, "%d != %d", DebugUtils.maxIndex, dmp.widthPixels);
        DebugUtils.assertWithMessage(DebugUtils.minIndex == dmp.heightPixels, "%d != %d", DebugUtils.minIndex, dmp.heightPixels);

        DisplayMetrics d = new DisplayMetrics();
        display.getMetrics(d);
        DebugUtils.assertWithMessage(DebugUtils.maxIndex == d.widthPixels, "%d != %d", DebugUtils.maxIndex, d.widthPixels);
        DebugUtils.assertWithMessage(DebugUtils.minIndex == d.heightPixels, "%d != %d", DebugUtils.minIndex, d.heightPixels);
    }
}
