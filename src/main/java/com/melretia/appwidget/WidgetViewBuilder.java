/*
 * Builds the progress widget in two steps that share one RemoteViews. buildProgressViews makes the
 * template and tells the WidgetState when the layout must be rebuilt. updateWidget then writes the
 * live countdown and progress and pushes the views. Both steps read the same remaining time from
 * the session, so callers must pass a session.
 */
package com.melretia.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.evvivio.svg.Icon;
import com.melretia.CdApplication;
import com.melretia.CdWidgetPopup;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.model.WidgetState;
import com.melretia.presenter.R;
import com.melretia.ui.ClockDrawer;

/**
 * Builds and refreshes the progress app widget: session icon and label, a chronometer counting
 * down to the next due and a progress bar. Sibling of {@link AnalogClockWidget}.
 */
public class WidgetViewBuilder {

    /**
     * This is the simple class name, for log output.
     */
    protected static final String TAG = WidgetViewBuilder.class.getSimpleName();

    /**
     * The progress and notice widgets keep no options in their definition beyond the type, so no
     * option views are added for them.
     */
    public static void addOptionViews(LayoutInflater layoutInflater, LinearLayout container, FrameLayout frame, Bundle extras, WidgetState ws) {
    }

    /**
     * The template carries what only changes with the layout: the click intent, icon and label.
     * The layout is scheduled to be rebuilt as the countdown crosses day and hour boundaries.
     */
    public static RemoteViews buildProgressViews(Context context, WidgetState ws, SessionWrapper sw, int[] viewArgs, int slot) {
        // The layout id set here is what updateWidget checks, so only views built by this method
        // can be passed there.
        final RemoteViews rv = new RemoteViews("com.melretia.presenter", R.layout.aw_generic_progress);

        final Intent intent = new Intent(context, CdWidgetPopup.class);
        DebugUtils.assertWithMessage(slot != 0, "%s", ws);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, slot);
        // The widget id is the request code, so each widget keeps its own PendingIntent.
        rv.setOnClickPendingIntent(R.id.aw_widget, PendingIntent.getActivity(context, slot, intent, 0));

        // sw is dereferenced here with no null check, so the caller must pass a loaded session.
        rv.setTextViewText(R.id.tv7_session_label, sw.getLabel());
        final Icon icon = sw.getIcon();
        if (icon != null) {
            // The icon side is twice the value applyTextStyle returns while it styles fillPaint
            // for the render.
            final int size = (int) (ClockDrawer.applyTextStyle(context, ClockDrawer.fillPaint, R.style.txt_10_widget_shadow) * 2);
            rv.setImageViewBitmap(R.id.aw_next_operation_icon, icon.renderToBitmap(size, size, 0, true, ClockDrawer.fillPaint, false));
        }

        final long remaining = sw.getRemainingMillis(false);
        // scheduleLayout gets both the remaining span and the absolute due, now plus that span.
        // For example, 3 h left at a wall time T gives (10800000, T + 10800000).
        ws.scheduleLayout(remaining, System.currentTimeMillis() + remaining);
        return rv;
    }

    /**
     * Sets the countdown and the progress, schedules the next update on the next whole minute
     * of the countdown and pushes the views to the widget.
     */
    public static void updateWidget(Context context, RemoteViews rv, WidgetState ws, SessionWrapper sw, int[] viewArgs) {
        DebugUtils.assertWithMessage(rv.getLayoutId() == R.layout.aw_generic_progress, "wrong layout id %d", rv.getLayoutId());

        final long remaining = sw.getRemainingMillis(false);
        // The base is on the elapsed-realtime clock, so now plus remaining is the moment the
        // display reaches zero; 90 s remaining puts the base 90 s ahead. The chronometer only
        // ticks while the session is active.
        rv.setChronometer(R.id.aw_curr_time, SystemClock.elapsedRealtime() + remaining, null, sw.isActive());
        // Countdown mode needs API 24. On older devices this call is skipped and the chronometer
        // keeps its default upward count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rv.setChronometerCountDown(R.id.aw_curr_time, true);
        }
        // A negative percent means the session has no progress to show.
        final int percent = sw.getProgressPercent();
        // The percent is clamped to 0 so a negative value draws an empty bar. Values above the
        // maximum of 100 are passed on unchanged.
        rv.setProgressBar(R.id.progress_horizontal, 100, Math.max(percent, 0), false);

        // A 60000 ms period is passed with the same span and absolute due, so updates fall on
        // whole minutes of the countdown.
        ws.alignToPeriod(remaining, System.currentTimeMillis() + remaining, 60000L);
        AppWidgetManager.getInstance(CdApplication.appContext).updateAppWidget(ws.getSlot(), rv);
    }
}
