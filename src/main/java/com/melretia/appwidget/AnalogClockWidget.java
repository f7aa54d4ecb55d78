/*
 * Builds and refreshes a home-screen widget that shows the time of day as a running chronometer,
 * an optional analog clock and date, and the next alarm of a session, and adds the widget's
 * configuration switches. buildRemoteViews creates the whole layout and records in the WidgetState
 * when it must be rebuilt. updateWidget only refreshes the date and next-alarm views of a layout
 * built that way and pushes it to the state's slot. The WidgetState is shared: display flags are
 * read from its builder, updateNextAlarm stores when the next refresh is due, and the switches
 * write the flags back.
 */
package com.melretia.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.CdApplication;
import com.melretia.CdWidgetPopup;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.model.WidgetState;
import com.melretia.presenter.R;
import com.melretia.ui.ClockDrawer;

public class AnalogClockWidget {

	protected static final String TAG = AnalogClockWidget.class.getSimpleName();

	/**
	 * Expects a RemoteViews from buildRemoteViews, because the view ids it sets exist only in that
	 * layout, which the assertion below checks.
	 */
	public static void updateWidget(Context context, RemoteViews rv, SessionWrapper sw, WidgetState ws) {

		DebugUtils.assertWithMessage(rv.getLayoutId() == R.layout.aw_analog_clock, "wrong layout id %d", rv.getLayoutId());

		if (ws.editBuilder(false).getShowCurrentDate())
			rv.setTextViewText(R.id.aw_current_date, TimeFormatter.formatNow());

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CdApplication.appContext);

		updateNextAlarm(context, rv, sw, ws);
		appWidgetManager.updateAppWidget(ws.getSlot(), rv);
	}

	public static RemoteViews buildRemoteViews(Context context, WidgetState ws, SessionWrapper swWidget, int realWid) {

		RemoteViews rv = new RemoteViews("com.melretia.presenter", R.layout.aw_analog_clock);

		if (ws.editBuilder(false).getShowCurrentDate())
			rv.setViewVisibility(R.id.aw_current_date, TextView.VISIBLE);
		else
			rv.setViewVisibility(R.id.aw_current_date, TextView.GONE);

		// display analog clock
		if (ws.editBuilder(false).getShowAnalogClock())
			rv.setViewVisibility(R.id.aw_analog_clock, ImageView.VISIBLE);
		else
			rv.setViewVisibility(R.id.aw_analog_clock, ImageView.GONE);

		// the chronometer counts up from the given base, so it shows the current time of day
		long t0 = RecurrenceUtils.getMillisSinceMidnight();
		// With base elapsedRealtime minus t0, the elapsed count equals the time since midnight.
		// Below one hour the chronometer shows only minutes and seconds, so the "0:%s" format adds
		// the hour. At 0:30, t0 is 1,800,000, so it shows 0:30:00. From 1:00 on the format is
		// null.
		rv.setChronometer(R.id.aw_curr_time, SystemClock.elapsedRealtime() - t0,
				t0 < 3600000 ? "0:%s" : null,
				true);

		Intent intent = new Intent(context, CdWidgetPopup.class);
		DebugUtils.assertWithMessage(realWid != 0, "%s", ws);
		Log.i(TAG, "prepareRemoteView: EXTRA_APPWIDGET_ID realWid=" + realWid);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, realWid);
		// Using realWid as the request code gives each widget its own PendingIntent, since intents
		// that differ only in extras would otherwise match one PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, realWid, intent, 0);
		rv.setOnClickPendingIntent(R.id.aw_widget, pendingIntent);

		// The layout is rebuilt at 1:00 (to drop the "0:" prefix) and at the next midnight (to
		// restart the count); in between only the alarm text and icon change through updateWidget.
		ws.setLayoutDue(System.currentTimeMillis() - t0 + (t0 < 3600000 ? 3600000L : 86400000L));

		return rv;
	}

	/**
	 * Chooses the alarm text, the icon and the time of the next refresh, then renders the icon
	 * into the layout.
	 */
	private static void updateNextAlarm(Context context, RemoteViews rv, SessionWrapper sw, WidgetState ws) {
		DebugUtils.assertWithMessage(rv.getLayoutId() == R.layout.aw_analog_clock, "wrong layout id %d", rv.getLayoutId());

		long nextDue;
		Icon icon;
		if (sw == null) {
			rv.setTextViewText(R.id.aw_next_alarm, ResStrings.getString(R.string.no_alarm));
			rv.setTextColor(R.id.aw_next_alarm, ContextCompat.getColor(context, R.color.ts_material_green_50));
			icon = SvgCache.getSvgByKey("type_alarm");
			// This very large value puts the next refresh beyond any real time, so no alarm-driven
			// refresh is scheduled.
			ws.setNextUpdate(999999999999999999L);
		} else {
			nextDue = sw.getMidDueIfFuture();
			// Replacing ", " with a line break splits the formatted alarm time onto two lines.
			rv.setTextViewText(R.id.aw_next_alarm, TimeFormatter.formatAlarmTime(nextDue, true).replace(", ", "\n"));
			// A future due time refreshes at that moment with the session icon. A positive past
			// time shows the warning icon. Zero or less keeps the session icon. In neither of the
			// last two cases is a refresh scheduled.
			if (nextDue > System.currentTimeMillis()) {
				icon = sw.getIcon();
				ws.setNextUpdate(nextDue);
			} else if (nextDue > 0) {
				ws.setNextUpdate(999999999999999999L);
				icon = SvgCache.getSvgByKey("op_warn");
			} else {
				icon = sw.getIcon();
				ws.setNextUpdate(999999999999999999L);
			}
		}
		// The icon is a square twice the value applyTextStyle returns for the shadow style. The
		// same shared fillPaint styled here is passed to the render.
		int size = (int) (ClockDrawer.applyTextStyle(context, ClockDrawer.fillPaint, R.style.txt_10_widget_shadow) * 2);
		Bitmap bm = icon.renderToBitmap(size, size, 0, true, ClockDrawer.fillPaint, false);
		DebugUtils.assertWithMessage(bm != null, "null bitmap");
		rv.setImageViewBitmap(R.id.aw_next_operation_icon, bm);
	}

	/**
	 * Adds two switches, for the analog clock and the date. Each change writes the flag into the
	 * state and reloads the preview in frame.
	 */
	public static void addConfigSwitches(LayoutInflater layoutInflater, final LinearLayout container, final FrameLayout frame, Bundle extras, final WidgetState ws) {

		final SwitchCompat showClockSwitch = (SwitchCompat) layoutInflater.inflate(R.layout.awconf_switch, container, false);
		showClockSwitch.setText(ResStrings.getString(R.string.show_analog_clock));
		// Clearing the listener before setChecked keeps the initial state from firing a write and
		// a preview reload.
		showClockSwitch.setOnCheckedChangeListener(null);
		showClockSwitch.setChecked(ws.editBuilder(false).getShowAnalogClock());
		showClockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ws.editBuilder(true).setShowAnalogClock(showClockSwitch.isChecked());
				TSAppwidgetConfig.loadWidget(container.getContext(), frame, ws);
			}
		});
		container.addView(showClockSwitch);
		final SwitchCompat showDateSwitch = (SwitchCompat) layoutInflater.inflate(R.layout.awconf_switch, container, false);
		showDateSwitch.setText(ResStrings.getString(R.string.show_date));
		showDateSwitch.setOnCheckedChangeListener(null);
		showDateSwitch.setChecked(ws.editBuilder(false).getShowCurrentDate());
		showDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ws.editBuilder(true).setShowCurrentDate(showDateSwitch.isChecked());
				TSAppwidgetConfig.loadWidget(container.getContext(), frame, ws);
			}
		});
		container.addView(showDateSwitch);
	}
}
