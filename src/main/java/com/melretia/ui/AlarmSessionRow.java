/*
 * Renders one alarm session in a list row. updateState reads the session from SessionCache by the
 * row's start time, picks and places an icon widget, and sets the visible texts. It then calls
 * getListableRowId, which refreshes the widget and runs computeRefreshDelay to fill the countdown
 * text and return a delay in milliseconds. The pastDue flag is written by updateState and read by
 * computeRefreshDelay, so a delay computed before the first updateState treats the alarm as not
 * past due. Past-due alarms and sessions in states 22 to 30 share one display path through
 * refreshCountdown.
 */
package com.melretia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import org.joda.time.DateTime;

public class AlarmSessionRow extends SessionRow {

	@SuppressWarnings("hiding")
	protected static final String logTag9 = AlarmSessionRow.class.getSimpleName();

	/**
	 * Icon widget currently added to sessionInfoLayout; updateIcon replaces it whenever its kind
	 * or slot setting no longer fits.
	 */
	private AlarmRow alarmWidget;
	/**
	 * Looked up lazily on the first icon rebuild and reused after that.
	 */
	private LinearLayout sessionInfoLayout;
	/**
	 * Slot setting the current icon was placed with; updateState passes only 4 or 6, so the
	 * initial -1 forces a build on the first call.
	 */
	int iconSlot = -1;

	private boolean pastDue = false;

	public AlarmSessionRow(Context context) {
		super(context, R.layout.layout_row_session);
	}

	/**
	 * Writes the start time as hours and minutes into timeView and the repeat rule into
	 * repeatDesc, reusing one pooled builder; repeatDesc keeps its previous text when the rule
	 * renders empty.
	 */
	private static void bindTimeDef(PB.TimeToDef timeTo,
			final TextView timeView, final TextView repeatDesc) {

		StringBuilder sb = DebugUtils.obtainBuilder();
		TimeFormatter.appendHourMinute(timeTo.getDateTimePartialOfStart(), sb);
		timeView.setText(sb);

		// Empties the builder so the rule text is written from the start rather than after the
		// hour text.
		sb.setLength(0);

		TimeFormatter.appendRRule(timeTo.getRRule(), sb);
		if (sb.length() > 0) {
			repeatDesc.setText(sb);
		}
		DebugUtils.releaseBuilder(sb);

	}

	/**
	 * Reloads sw from SessionCache by the row's start time, shows the absolute due time in
	 * timeText and the distance to it in fromTimeText, then returns the tick interval for that
	 * distance.
	 */
	private long refreshCountdown(SessionWrapper sw) {
		long countdownInterval;

		sw = SessionCache.getSessionOrNull(listable.getStartTime());
		if (sw == null) {
			DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
			// With no session, waits until the next epoch-day boundary: if now % 86400000 is
			// 86000000, the delay is 400000 ms.
			countdownInterval = 86400000 - (System.currentTimeMillis() % 86400000);
		} else {
			long deltaTime = System.currentTimeMillis() - sw.getDueTime();
			if (deltaTime <= 0)
				Log.e(logTag9, "bad state. " + sw);

			StringBuilder deltaString = DebugUtils.obtainBuilder();
			// A negative delta means the due time is still ahead; the text then gets the missed
			// label before the absolute duration, and both cases get a leading '+' below.
			if (deltaTime < 0) {
				String missed = ResStrings.getString(R.string.alert_missed);
				deltaString.append(missed);
				deltaString.append(" ");
				TimeFormatter.appendDuration(deltaString, -deltaTime, true, 1);
			} else {
				TimeFormatter.appendDuration(deltaString, deltaTime, true, 1);
			}
			timeText.setText(TimeFormatter.formatAlarmTime(sw.getDueTime(), true));
			fromTimeText.setText(deltaString.insert(0, '+'));
			DebugUtils.releaseBuilder(deltaString);
			countdownInterval = RecurrenceUtils.getTickInterval(deltaTime, true);
		}
		return countdownInterval;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		getListableRowId();
	}

	/**
	 * Rebuilds the icon only when none exists, the slot setting changed, or its kind does not
	 * match nextDay (analog clock within a day, calendar icon otherwise); otherwise the existing
	 * widget is kept.
	 */
	private void updateIcon(boolean nextDay, int firstHourSetting) {
		if (alarmWidget == null || firstHourSetting != iconSlot || (nextDay && !(alarmWidget instanceof WidgetAnalogClock)) || (!nextDay && !(alarmWidget instanceof WidgetCalendarIcon))) {

			if (sessionInfoLayout == null) {
				sessionInfoLayout = (LinearLayout) root.findViewById(R.id.session_info);
			}

			// Removes the old widget first so the layout holds only one icon.
			if (alarmWidget != null) {
				sessionInfoLayout.removeView(alarmWidget.getView());
				alarmWidget = null;
			}

			DebugUtils.assertWithMessage(alarmWidget == null, "%s", alarmWidget);

			if (nextDay) {
				alarmWidget = new WidgetAnalogClock(getContext());
			} else {
				alarmWidget = new WidgetCalendarIcon(getContext());
			}

			alarmWidget.getView().setId(CompatHelper.getViewId(alarmWidget.getView(), 5));
			// Fixed 68 by 68 size; LinearLayout.LayoutParams takes pixels.
			alarmWidget.getView().setLayoutParams(new LinearLayout.LayoutParams(68, 68));
			// Setting 4 places the icon first in the layout, any other setting at index 2.
			sessionInfoLayout.addView(alarmWidget.getView(), firstHourSetting == 4 ? 0 : 2);
			iconSlot = firstHourSetting;
		}
	}

	@SuppressLint("SetTextI18n")
	private void updateCycles(PB.SessionRepetition rep, SessionWrapper sw) {
		if (rep != null && rep.getTotalCycles() > 1) {
			if (sw.isActive()) {
				cycleNoText.setTextAppearance(getContext(), R.style.txt_13_row_cycle);
				cycleNoText.setText(Long.toString(sw.getCycleNumber()));
				cyclesDivider.setVisibility(View.VISIBLE);
				cyclesTotalText.setVisibility(View.VISIBLE);
				DebugUtils.assertWithMessage("b2b".equals(rep.getRepetitionType()), "no alert in TT? %s", rep);
				final String cyclesText = DebugUtils.resetChar + Long.toString(rep.getTotalCycles());
				cyclesTotalText.setText(cyclesText);
			} else {
				cycleNoText.setTextAppearance(getContext(), R.style.txt_24);
				cycleNoText.setText(Long.toString(rep.getTotalCycles()));
				cyclesDivider.setVisibility(View.GONE);
				cyclesTotalText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public long getListableRowId() {
		if (alarmWidget != null) {
			alarmWidget.refresh();
		}

		long countdownInterval = computeRefreshDelay();
		return countdownInterval;
	}

	@Override
	long computeRefreshDelay() {

		long countdownInterval;
		SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
		if (sw == null) {
			countdownInterval = 20000;
		} else {
			countdownInterval = -1;
			// Reads pastDue as last set by updateState.
			if (sw.isActive() && !pastDue) {
				final long alarmTime = sw.getTimeToDue();
				// At exactly zero the due texts are drawn once and the row checks again in 30000
				// ms.
				if (alarmTime == 0) {
					refreshCountdown(sw);
					countdownInterval = 30000;
				} else if (alarmTime > 0) {
					// Future alarm: timeText shows the remaining time, and the delay is the tick
					// interval for that distance.
					countdownInterval = RecurrenceUtils.getTickInterval(alarmTime, false);
					StringBuilder deltaString = DebugUtils.obtainBuilder();
					TimeFormatter.appendDuration(deltaString, alarmTime, false, 1);
					timeText.setText(deltaString);
					DebugUtils.releaseBuilder(deltaString);
				} else {
					countdownInterval = refreshCountdown(sw);
				}
			} else if (pastDue || (sw.getState() >= 22 && sw.getState() <= 30)) {
				// states 22..30 are shown like a past due alarm
				countdownInterval = refreshCountdown(sw);
			}
			PB.SessionRepetition rep = sw.getRepetition2();
			if (rep != null && rep.getTotalCycles() == 1) {
			}
		}

		return countdownInterval;
	}

	@Override
	public void updateState() {
		SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
		if (sw == null) {
			DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
			return;
		}

		progressBar.setVisibility(View.GONE);

		final long alarmTime = sw.getEffectiveDue();
		final long now = System.currentTimeMillis();
		pastDue = sw.isActive() && alarmTime < now;

		DateTime alarmDateTime = new DateTime(alarmTime);

		// Also true for due times already passed, since the difference is then negative; a due
		// time 3 hours ahead gives 10800000 < 86400000, so an analog clock.
		final boolean nextDay = (alarmTime - now < 86400000);

		// Slot setting 6 for sessions with a repetition, 4 otherwise; updateIcon turns these into
		// a position.
		updateIcon(nextDay, sw.hasRepetition2() ? 6 : 4);

		// A non-positive effective due falls back to the plain due time for the widget.
		if (alarmTime > 0) {
			alarmWidget.setAlarmTime(alarmDateTime);
		} else {
			alarmWidget.setAlarmTime(new DateTime(sw.getDueTime()));
		}

		repeatText.setVisibility(View.VISIBLE);

		// Single-run alarms get the start time and rule text here; multi-cycle ones leave timeText
		// to the countdown.
		if (!sw.hasRepetition2() || sw.getRepetition2().getTotalCycles() <= 1) {
			bindTimeDef(sw.getPb().getPbOrBuilder().getSessionTimeDef().getTimeToDef(), timeText, repeatText);
		}

		stateText.setVisibility(View.VISIBLE);
		stateText.setText(sw.buildRepetitionText(true, false, false, false));

		// Active and not past due shows the countdown; past due or states 22..30 shows the elapsed
		// label; anything else shows the fixed start time and rule again.
		if (sw.isActive() && !pastDue) {
			alarmWidget.update(true, false);
			timeText.setVisibility(View.VISIBLE);
			fromTimeText.setVisibility(View.GONE);
			pastDueText.setVisibility(View.GONE);
		} else {
			timeText.setVisibility(View.GONE);

			if (pastDue || (sw.getState() >= 22 && sw.getState() <= 30)) {
				alarmWidget.update(false, true);
				fromTimeText.setVisibility(View.VISIBLE);
				pastDueText.setVisibility(View.VISIBLE);
				String string = ResStrings.getSingleLineString(R.string.past_due);
				pastDueText.setText(string);
			} else {
				alarmWidget.update(false, false);
				fromTimeText.setVisibility(View.GONE);
				pastDueText.setVisibility(View.GONE);
				timeText.setVisibility(View.VISIBLE);
				repeatText.setVisibility(View.VISIBLE);
				bindTimeDef(sw.getPb().getPbOrBuilder().getSessionTimeDef().getTimeToDef(), timeText, repeatText);
			}
		}

		if (sw.isSnoozing()) {
			labelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_snooze, 0, 0, 0);

			// DST_IN with an opaque white tint leaves the background pixels as drawn.
			ViewCompat.setBackgroundTintMode(labelText, PorterDuff.Mode.DST_IN);
			ViewCompat.setBackgroundTintList(labelText, ColorStateList.valueOf(0xffffffff));
		} else {
			labelText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		int color = sw.getColor();
		colorView.setBackgroundColor(color);

		PB.SessionRepetition repetition = sw.getRepetition2();
		// Clears the cycle number for single-cycle or non-repeating sessions; updateCycles handles
		// totals above one.
		if (repetition == null || repetition.getTotalCycles() == 1) {
			cycleNoText.setText("");
			cyclesDivider.setVisibility(View.GONE);
			cyclesTotalText.setVisibility(View.GONE);
		}
		updateCycles(repetition, sw);

		// Runs last so the countdown texts are filled for the visibility state just chosen.
		getListableRowId();
	}

}
