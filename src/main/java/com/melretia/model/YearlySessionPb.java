/*
 * Supplies the yearly-recurring kind of date-time session model: its type string, list item and
 * fragment types, preference ids, descriptive strings and the field rows offered for editing. List
 * row views are reused when the recycled view has the matching class. On activation,
 * onActivate_SetLeftoversToCachedTimeDef copies the instance timestamp's month, day, hour and
 * minute into the time definition and moves the start back by the instance cycle in years.
 * updateSessionVarsOnRepeat and fillSw then read the next date, cycle number and start from a
 * ProgressTimer and write them into the wrapper.
 */
package com.melretia.model;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.evvivio.util.ProgressTimer;
import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.CountdownSessionRow;
import com.melretia.ui.DateTimeSessionRow;

import java.text.ParseException;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class YearlySessionPb extends SessionPbBase_DateTime {

	private static final String logTag = YearlySessionPb.class
			.getSimpleName();

	/**
	 * A recycled view is reused only if it is already a DateTimeSessionRow; otherwise a new one is
	 * made, and either way it is bound to si.
	 */
	public static View obtainDateTimeRowView(SessionInfo si, View convertView, Context context) {
		DateTimeSessionRow sessionView = null;  
		if (convertView!=null && convertView instanceof DateTimeSessionRow) {
			sessionView = (DateTimeSessionRow) convertView;
		} else {
			sessionView = new DateTimeSessionRow(context);
		}

		sessionView.bind(si);
		return sessionView;
	}

	/**
	 * Same reuse rule as above, for CountdownSessionRow.
	 */
	public static View obtainCountdownRowView(SessionInfo si, View convertView, Context context) {
		CountdownSessionRow sessionView = null;
		if (convertView!=null && convertView instanceof CountdownSessionRow) {
			sessionView = (CountdownSessionRow) convertView;
		} else {
			sessionView = new CountdownSessionRow(context);
		}
		
		sessionView.bind(si);
		return sessionView;
	}

	@Override
	public int getListItemType() {
		return 4;
	}

	@Override
	public String getSessionType() {
		return "st_yearly";
	}

	/** Get duration of period in millis between the starts of 2 consecutive repetitions. */
	@Override
	@Deprecated
	public long getSchedRepeatDuration(SessionWrapper wrapper) {
		// Logs on every call, asserts an active repeat and the fixed interval, and returns that
		// constant whatever the wrapper holds.
		DebugUtils.logCrashFormat("still used?");
		DebugUtils.assertWithMessage(wrapper.hasActiveRepeat(), "%s", wrapper);
		DebugUtils.assertWithMessage(wrapper.getInterval() == 86400000L, "%s", wrapper.getInterval());
		return 86400000L;
	}

	/** Get description for the current active wrapper and this PB. */ 
	@Override
	public String getSessionTimeDescription(SessionWrapper wrapper){
		StringBuilder sb = DebugUtils.obtainBuilder();
		TimeFormatter.appendRepeatSchedule(sb, this.getSessionTimeDef().getTimeToDef(), false);
		DebugUtils.releaseBuilder(sb);
		return sb.toString();
	}

	/**
	 * Both arrays hold the same ids, so canEdit does not change the content returned; the arrays
	 * themselves are returned, so a caller writing into them changes later results.
	 */
	private int[] editablePrefs = {
			18, 
			14, 
			13, 
	};

	private int[] lockedPrefs = {
			18, 
			14, 
			13, 
	};

	@Override
	public int[] getEditablePrefs(boolean canEdit) {
		return canEdit ? editablePrefs : lockedPrefs;
	}

	@Override
	public long getTotalRepetitionCount(){
		// Always 0 for this kind of session.
		long tp = 0;
		return tp;
	}

	@Override
	public void appendRepetitionString(StringBuilder sb, SessionWrapper wrapper, boolean b) {
		// An active wrapper shows an arrow and the years text formatted with its cycle number; an
		// inactive one shows the plain yearly text.
		if(wrapper.isActive()){
			long cyc = wrapper.getCycleNumber();
			sb.append(DebugUtils.arrowChar);
			sb.append(ResStrings.getFormattedString(R.string.years_x, cyc));
		}else{
			sb.append(ResStrings.getString(R.string.yearly));
		}
	}

	@Override
	public int getButtonModeForRepetition(long totalCycles) {
		// 1 gives 0, 0 gives 1, and any other count, e.g. 5, gives 2.
		return totalCycles == 1 ?
				0 :
					totalCycles == 0 ? 1 : 2
					;
	}

	/**
	 * Built once on first request and cached, so the wrapper of that first call is the one bound
	 * into the rows for every later call.
	 */
	ArrayList<PbFieldRow> flexiFields = null;
	@Override
	public ArrayList<PbFieldRow> getFlexiFields(SessionWrapper wrapper) {
		if (flexiFields == null) {
			flexiFields = new ArrayList<PbFieldRow>();
			// The default date is today at 12:00 merged with the cached partial start, fixed when
			// the list is first built.
			flexiFields.add(new PbFieldRow(this, wrapper, PB.TimeToDef.getDescriptor().findFieldByNumber(2), null, 
					"DT", R.string.date, "type_calendar", Long.valueOf(RecurrenceUtils.toDateTime(DateTime.now().withTime(12, 0, 0, 0).getMillis(), getCachedTimeToDef().getDateTimePartialOfStartOrBuilder(), true).getMillis())));
			flexiFields.add(new PbFieldRow(this, wrapper, PB.TimeToDef.getDescriptor().findFieldByNumber(3), null, 
					"INT", R.string.age_at_ts, "candle", Integer.valueOf(0)));
			flexiFields.add(new PbFieldRow(this, wrapper, null, null, 
					"INFO", R.string.session_details, "info", Integer.valueOf(0)));
		}
		return flexiFields;
	}

	@Override
	public String getDefaultStartIcon(int index) {
		return "start_time_to";
	}

	public YearlySessionPb(long sessionKey, long l, PB.SessionPbOrBuilder pb) {
		super(sessionKey, l, pb);
	}

	@Override
	public int getFragmentTypeForSession(SessionWrapper wrapper) {
		// 992 while active, 994 otherwise.
		return wrapper.isActive() ? 
				992 :
					994;
	}

	@Override
	public String getDefinedTimeMessage(SessionWrapper wrapper) {
		StringBuilder sb = DebugUtils.obtainBuilder();
		TimeFormatter.appendRepeatSchedule(sb, this.getSessionTimeDef().getTimeToDef(), true);
		DebugUtils.releaseBuilder(sb);
		return sb.toString();
	}

	@Override
	public int getActiveStateByRepeatType() {
		// 40 when the model has no repetition, 47 when it has one.
		if ( ! getPbOrBuilder().hasRepetition()) {
			return 40;
		}
		return 47;
	}

	@Override
	public void doDrawEventsWidget(Canvas canvas, View view) {
		DebugUtils.logCrashFormat("todo");
	}

	@Override
	public PB.SessionRepetition.Builder getDefaultRepetition() {
		return PB.SessionRepetition.newBuilder()
				.setRepetitionType("tap")
				.setTotalCycles(1);
	}

	@Override
	public void updateSessionVarsOnRepeat(SessionWrapper wrapper, long startForDerivation) {
		// The timer is seeded from the wrapper's due time and cycle; on a parse failure the error
		// is printed and logged and the timer is used as it stands.
		ProgressTimer pt = new ProgressTimer(wrapper.getDueTime(), wrapper.getCycleNumber());
		
		try {
			calcTimeTo(pt, startForDerivation, -2);
		} catch (ParseException e) {
			e.printStackTrace();
			DebugUtils.logCrashFormat("todo: add toast to user");
		}

		DebugUtils.assertWithMessage( ! pt.isExpired(), "todo: handle expiration.. %s", pt);
		DateTime nextDate = pt.getElapsed().toDateTime();
		long nextMillis = nextDate.getMillis();

		// The derived next date may not precede the derivation start.
		DebugUtils.assertCondition(nextMillis >= startForDerivation);

		wrapper.setTheoreticalStart(startForDerivation);
		wrapper.updateDue(nextMillis, true);
		wrapper.setCycleNumber(pt.getPosition());
		// -1 means no instance timestamp: derive it from the next date and the cycle
		if (pt.getMarker() != -1) {
			wrapper.setStartTime(pt.getMarker());
		} else {
			// With position 3 the start is the next date moved back three years.
			wrapper.setStartTime(new DateTime(nextMillis).minusYears((int) pt.getPosition()).getMillis());
		}
	}

	@Override
	public SessionModel onActivate_SetLeftoversToCachedTimeDef(SessionWrapper wrapper, long atTimestamp) {
		DebugUtils.logMessage("handling start to");
		// Expects a start time of -1 on entry and a non-zero activation timestamp.
		DebugUtils.assertWithMessage(wrapper.getStartTime() == -1, "not meyutar - restore it. %s", wrapper);
		DebugUtils.assertCondition(atTimestamp != 0);
		YearlySessionPb pb = (YearlySessionPb) wrapper.getPb();
		PB.SessionPb.Builder builder = pb.getBuilder();

		// The repetition is switched to b2b with total cycles 0 before the time definition is
		// read.
		pb.setRepetition(PB.SessionRepetition.newBuilder()
				.setRepetitionType("b2b")
				.setTotalCycles(0));
		PB.TimeToDef.Builder tb = builder.getSessionTimeDefBuilder().getTimeToDefBuilder();
		long startTime = tb.getInstanceTs();
		DateTime x = new DateTime(startTime);

		PB.DateTimePartial.Builder tpBuilder = tb.getDateTimePartialOfStartBuilder();

		// Copies minute, hour, day and month of the instance timestamp into the partial start.
		tpBuilder
		.setMinuteOfHour(x.getMinuteOfHour())
		.setHourOfDay(x.getHourOfDay())
		.setDayOfMonth(x.getDayOfMonth())
		.setMonthOfYear(x.getMonthOfYear());
		DebugUtils.assertWithMessage(x.getHourOfDay() == tb.getDateTimePartialOfStart().getHourOfDay(), "%s, %s", x.getHourOfDay(), tb.getDateTimePartialOfStart());
		DebugUtils.assertWithMessage(x.getMinuteOfHour() == tb.getDateTimePartialOfStart().getMinuteOfHour(), "%s, %s", x.getMinuteOfHour(), tb.getDateTimePartialOfStart());

		long initialStart;
		// A positive instance cycle moves the start back that many years, e.g. cycle 2 gives two
		// years earlier; month and day are then rewritten from the shifted date, since Joda's
		// minusYears can turn a February 29 into February 28.
		if (tb.getInstanceCycle() > 0) {
			x = x.minusYears((int) tb.getInstanceCycle());
			initialStart = x.getMillis();
		} else {
			initialStart = startTime;
		}

		wrapper.setStartTime(initialStart);
		tpBuilder
		.setMonthOfYear(x.getMonthOfYear())
		.setDayOfMonth(x.getDayOfMonth());
		// Counting starts at zero, with cached instance 0 placed at the derived initial start.
		pb.setStartCountAtZero(true);
		pb.setCachedInstance(0, initialStart);
		return pb;
	}

	@Override
	public long getTotalInterval() {
		// Logs on every call and always returns 0.
		DebugUtils.logCrashFormat("has meaning? %s", this);
		return 0;
	}

	/** Fully Set session wrapper according to cachedIteration. */
	@Override
	public void fillSw(SessionWrapper wrapper, long timestamp, long theoreticalStart) {
		// Uses the cached iteration as it stands instead of computing one; its end time becomes
		// the wrapper's expiration.
		ProgressTimer pt = getCachedMutableIteration();

		long exp = pt.getEndTime();
		DateTime nextDate = pt.getElapsed().toDateTime();
		long nextMillis = nextDate.getMillis();

		wrapper.setTheoreticalStart(theoreticalStart);
		wrapper.updateDue(nextMillis, true);
		wrapper.setCycleNumber(pt.getPosition());
		wrapper.setInterval(0);
		wrapper.setCreationTs(timestamp);
		wrapper.setExpiration(exp);
		// A next date later than the wrapper's due time is only logged, not acted on.
		if (wrapper.getState() != 0 && wrapper.getTheoreticalStart() != 0) {
			if (nextMillis > wrapper.getDueTime()) {
				DebugUtils.logCrashFormat("what to do?");
			}
		}
		// A marker of -1 means no instance timestamp, so the start is derived from the next date
		// minus the position in years.
		if (pt.getMarker() != -1) {
			wrapper.setStartTime(pt.getMarker());
		} else {
			wrapper.setStartTime(new DateTime(nextMillis).minusYears((int) pt.getPosition()).getMillis());
		}
	}


}
