/*
 * Holds calls that need API 16: setting a view background and reading app widget options.
 * CompatHelper reaches them only after checking SDK_INT >= JELLY_BEAN.
 */
package com.evvivio.common;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Api16Helper {
    static private Api16Helper instance = null;
    protected static final String TAG = Api16Helper.class.getSimpleName();

    /**
     * View.setBackground is the API 16 replacement for setBackgroundDrawable, which
     * ViewBackgroundHelper uses on older devices.
     */
    public static void setViewBackground(View view, Drawable drawable){
        view.setBackground(drawable);
    }

    static public void loadWidgetOptions(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        appWidgetManager.getAppWidgetOptions(appWidgetId);
    }
}
