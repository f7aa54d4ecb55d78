/*
 * Wraps the deprecated setBackgroundDrawable, the pre-API-16 counterpart of
 * Api16Helper.setViewBackground.
 */
package com.evvivio.common;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewBackgroundHelper {
    static private ViewBackgroundHelper instance = null;

    public static void setBackground(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }
}
