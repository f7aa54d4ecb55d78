/*
 * Builds the warning form of a widget on the same aw_notice layout the basic notice uses, with a
 * fixed warning icon. updateNoticeWarning then writes the state's message into it and pushes it.
 * Unlike the basic notice, neither step sets a layout due or a next update on the WidgetState.
 */
package com.melretia.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.melretia.CdApplication;
import com.melretia.CdWidgetPopup;
import com.melretia.DebugUtils;
import com.melretia.model.WidgetState;
import com.melretia.presenter.R;
import com.melretia.ui.ClockDrawer;

/**
 * Builds the message form of any app widget: a warning icon and the message the widget state
 * holds, such as "no alarm" or "loading".
 */
public class IconNoticeViews {

    protected static final String TAG = IconNoticeViews.class.getSimpleName();

    public static RemoteViews buildIconNoticeViews(Context context, WidgetState ws, int slot) {
        final RemoteViews rv = new RemoteViews("com.melretia.presenter", R.layout.aw_notice);

        final Intent intent = new Intent(context, CdWidgetPopup.class);
        DebugUtils.assertWithMessage(slot != 0, "%s", ws);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, slot);
        // The request code is the widget id, so each widget keeps a separate PendingIntent to
        // CdWidgetPopup.
        rv.setOnClickPendingIntent(R.id.aw_widget, PendingIntent.getActivity(context, slot, intent, 0));

        // If the warning icon is not in SvgCache, the layout's own image stays.
        final Icon icon = SvgCache.getSvgByKey("op_warn");
        if (icon != null) {
            // The bitmap side is twice the value applyTextStyle returns while styling fillPaint,
            // matching the other widget icons.
            final int size = (int) (ClockDrawer.applyTextStyle(context, ClockDrawer.fillPaint, R.style.txt_10_widget_shadow) * 2);
            rv.setImageViewBitmap(R.id.aw_next_operation_icon, icon.renderToBitmap(size, size, 0, true, ClockDrawer.fillPaint, false));
        }
        return rv;
    }

    /**
     * Writes the state's message and pushes the views to the widget.
     */
    public static void updateNoticeWarning(RemoteViews warning, WidgetState ws) {
        // The views must come from buildIconNoticeViews, because R.id.warn is looked up in that
        // layout.
        warning.setTextViewText(R.id.warn, ws.getMessage());
        AppWidgetManager.getInstance(CdApplication.appContext).updateAppWidget(ws.getSlot(), warning);
    }
}
