/*
 * Callback contract for code that writes changes onto a widget's RemoteViews.
 */
package com.melretia.appwidget;

import android.widget.RemoteViews;

public interface RemoteViewsUpdater {

    void apply(RemoteViews widgetView);
}
