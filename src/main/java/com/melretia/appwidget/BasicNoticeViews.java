/*
 * Updates the widget in two steps. buildNoticeViews makes the RemoteViews template with the click
 * intent and icon, and pushUpdate fills in the alarm text and sends the views to AppWidgetManager.
 * The WidgetState gets two schedules here: a layout due from the build and a next update from the
 * push.
 */
package com.melretia.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.CdApplication;
import com.melretia.CdWidgetPopup;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.model.WidgetState;
import com.melretia.presenter.R;
import com.melretia.ui.ClockDrawer;

/**
 * Builds and refreshes the notice app widget: the session icon and the time of its next alarm.
 */
public class BasicNoticeViews {

    protected static final String TAG = BasicNoticeViews.class.getSimpleName();

    /**
     * The template carries the click intent and the icon; its layout is not rebuilt on a schedule.
     */
    public static RemoteViews buildNoticeViews(Context context, WidgetState ws, SessionWrapper sw, int slot) {
        final RemoteViews rv = new RemoteViews("com.melretia.presenter", R.layout.aw_notice);

        final Intent intent = new Intent(context, CdWidgetPopup.class);
        DebugUtils.assertWithMessage(slot != 0, "%s", ws);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, slot);
        // The widget id is both the extra and the request code, so each widget gets its own
        // PendingIntent that opens CdWidgetPopup.
        rv.setOnClickPendingIntent(R.id.aw_widget, PendingIntent.getActivity(context, slot, intent, 0));

        // Without a session, the generic alarm icon is used. If the icon lookup returns null, the
        // image view keeps what the layout defines.
        final Icon icon = sw == null ? SvgCache.getSvgByKey("type_alarm") : sw.getIcon();
        if (icon != null) {
            // The bitmap side is twice the value applyTextStyle returns after styling fillPaint.
            // For example, 12.5 gives (int) 25.0, a 25 px square.
            final int size = (int) (ClockDrawer.applyTextStyle(context, ClockDrawer.fillPaint, R.style.txt_10_widget_shadow) * 2);
            rv.setImageViewBitmap(R.id.aw_next_operation_icon, icon.renderToBitmap(size, size, 0, true, ClockDrawer.fillPaint, false));
        }

        // This is the same constant that pushUpdate stores as the next update when no alarm is
        // ahead.
        ws.setLayoutDue(999999999999999999L);
        return rv;
    }

    /**
     * Writes the next alarm of the widget's session, or "no alarm", and pushes the views to the
     * widget. The next update is due with that alarm.
     */
    public static void pushUpdate(Context context, RemoteViews rv, WidgetState ws) {
        DebugUtils.assertWithMessage(rv.getLayoutId() == R.layout.aw_notice, "wrong layout id %d", rv.getLayoutId());

        final SessionWrapper sw = ws.getSession();
        // With no session, nextDue is 0, which fails the next check, so the widget shows the
        // no-alarm text.
        final long nextDue = sw == null ? 0 : sw.getMidDueIfFuture();
        // Only a due strictly after now is shown. A due equal to now or in the past falls through
        // to the no-alarm text.
        if (nextDue > System.currentTimeMillis()) {
            rv.setTextViewText(R.id.warn, TimeFormatter.formatAlarmTime(nextDue, true));
            // The next refresh is set for the alarm moment itself, when this text stops being
            // valid.
            ws.setNextUpdate(nextDue);
        } else {
            rv.setTextViewText(R.id.warn, ResStrings.getString(R.string.no_alarm));
            ws.setNextUpdate(999999999999999999L);
        }
        AppWidgetManager.getInstance(CdApplication.appContext).updateAppWidget(ws.getSlot(), rv);
    }
}
