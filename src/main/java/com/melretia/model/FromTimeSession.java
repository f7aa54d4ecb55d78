/*
 * Defines one session type: it builds its protobuf session, supplies fixed per-type values through
 * its overrides, and copies the cached iteration's timing into a SessionWrapper. create copies a
 * session proto, stamps it with this type's category, type string, digit pattern, icon, two button
 * ids and a theme built from a float matrix, then wraps it in a new instance. The two static
 * helpers reuse or create list rows and bind a SessionInfo to them. fillSw reads the cached
 * mutable iteration and either resets or advances the wrapper's cycle.
 */
package com.melretia.model;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.evvivio.util.ProgressTimer;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.DateTimeSessionRow;
import com.melretia.ui.MissedSessionRow;

public class FromTimeSession extends SessionPbBase_DateTime {


    private static final String logTag = FromTimeSession.class.getSimpleName();

    /**
     * Both preference arrays hold the same two values, and getEditablePrefs returns the array
     * object itself rather than a copy, so a caller that writes into it changes what later calls
     * return.
     */
    private int[] prefsPrimary = new int[]{
        18,
        13,
    };
    private int[] prefsAlternate = new int[]{
        18,
        13,
    };

    public static FromTimeSession create(PB.SessionPbOrBuilder timePb) {
        PB.SessionPb.Builder builder;
        // The input may be a built message or a builder; either way a separate builder is made, so
        // the setters below leave the caller's object unchanged.
        if (timePb instanceof PB.SessionPb) {
            builder = PB.SessionPb.newBuilder((PB.SessionPb) timePb);
        } else {
            builder = ((PB.SessionPb.Builder) timePb).clone();
        }
        builder.setCategory(ResStrings.getString(R.string.type_date_time))
               .setSessionType("st_from_time")
               .setDigitPattern("d h:m s");

        builder.setTsIcon(PB.TsIcon.newBuilder()
                                   .setIconType(1)
                                   .setKey("type_calendar"));
        // Clearing first makes the list hold exactly Stop followed by ActivateTimeFrom, whatever
        // button ids the input carried.
        builder.clearButtonUids();
        builder.addButtonUids("Stop");
        builder.addButtonUids("ActivateTimeFrom");

        // The twenty floats are four rows of five, handed to ThemeLoader as a single matrix.
        builder.setThemeOverrides(ThemeLoader.buildFromMatrix(new float[]{
            0.025f, 0.071f, 0.883f, 0, 0,
            0.076f, -0.208f, 1.079f, 0, 0,
            0.051f, -0.113f, 0.815f, 0, 0,
            0, 0, 0, 0.820f, 0
        }));
        // The new session starts with creation time and elapsed time both zero.
        return new FromTimeSession(0, 0, builder);
    }

    // reuses the given view when it is already a DateTimeSessionRow
    public static View getDateTimeRowView(SessionInfo item, View convertView, Context context) {
        DateTimeSessionRow row;
        if (convertView != null && convertView instanceof DateTimeSessionRow) {
            row = (DateTimeSessionRow) convertView;
        } else {
            row = new DateTimeSessionRow(context);
        }
        // The row is bound in both branches, so a reused row shows the new item's data rather than
        // its previous one.
        row.bind(item);
        return row;
    }

    // reuses the given view when it is already a MissedSessionRow
    public static View getMissedRowView(SessionInfo item, View convertView, Context context) {
        MissedSessionRow row;
        if (convertView != null && convertView instanceof MissedSessionRow) {
            row = (MissedSessionRow) convertView;
        } else {
            row = new MissedSessionRow(context);
        }
        row.bind(item);
        return row;
    }


    public FromTimeSession(long creationTime, long elapsedTime, PB.SessionPbOrBuilder timePb) {
        super(creationTime, elapsedTime, timePb);
    }

    @Override public int getListItemType() {
        return 5;
    }

    @Override public String getSessionType() {
        return "st_from_time";
    }

    @Override public int[] getEditablePrefs(boolean primarySettings) {
        return primarySettings ? prefsPrimary : prefsAlternate;
    }

    @Override public void appendRepetitionString(
        StringBuilder sb,
        SessionWrapper timedSession,
        boolean showMinutes)
    {
    }


    @Override @Deprecated public long getSchedRepeatDuration(SessionWrapper timedSession) {
        DebugUtils.logCrashFormat("still used?");
        DebugUtils.assertWithMessage(!timedSession.isSnoozing(), "%s", timedSession);
        // The asserted interval and the returned duration are the same constant.
        DebugUtils.assertWithMessage(timedSession.getInterval() == 86400000L, "%s", timedSession.getInterval());
        return 86400000L;
    }

    @Override public String getSessionTimeDescription(SessionWrapper timedSession) {

        StringBuilder sb = DebugUtils.obtainBuilder();
        TimeFormatter.appendRepeatSchedule(sb, getSessionTimeDef().getTimeToDef(), false);
        DebugUtils.releaseBuilder(sb);
        return sb.toString();
    }

    @Override public int getButtonModeForRepetition(long totalCycles) {
        // Example: totalCycles 1 gives 0, 0 gives 1, and any other value, including negatives,
        // gives 2.
        if (totalCycles == 1L) {
            return 0;
        }
        if (totalCycles == 0L) {
            return 1;
        }
        return 2;
    }

    @Override public String getDefaultStartIcon(int state) {
        Log.d(logTag, "getDefaultStartIcon() returned: S_Svgs.start_stopper");
        return "start_stopper";
    }

    @Override public int getFragmentTypeForSession(SessionWrapper timedSession) {
        if (timedSession.isActive()) {
            return 992;
        } else {
            return 993;
        }
    }

    @Override public String getDefinedTimeMessage(SessionWrapper timedSession) {
        StringBuilder sb = DebugUtils.obtainBuilder();
        TimeFormatter.appendRepeatSchedule(sb, getSessionTimeDef().getTimeToDef(), false);
        DebugUtils.releaseBuilder(sb);
        return sb.toString();
    }

    @Override public int getActiveStateByRepeatType() {
        return 49;
    }

    @Override public void doDrawEventsWidget(Canvas canvas, View breadcrumbView) {
        DebugUtils.assertWithMessage(false, "todo");
    }

    /**
     * New sessions of this type default to one cycle with repetition type tap.
     */
    @Override public PB.SessionRepetition.Builder getDefaultRepetition() {
        return PB.SessionRepetition.newBuilder()
                                   .setRepetitionType("tap")
                                   .setTotalCycles(1L);
    }

    @Override public void updateSessionVarsOnRepeat(
        SessionWrapper timedSession,
        long maximumDuration)
    {
        DebugUtils.logCrashFormat("not relevant to FromTime");
    }

    /**
     * Returns this unchanged; neither the wrapper nor the total time is read.
     */
    @Override public SessionModel onActivate_SetLeftoversToCachedTimeDef(SessionWrapper timedSession, long totalTime) {
        return this;
    }

    @Override public long getTotalInterval() {
        DebugUtils.logCrashFormat("has meaning? %s", this);
        return 0;
    }

    /**
     * The wrapper takes the cached iteration's elapsed milliseconds as its start time, zero
     * interval and mid-due, now as creation time, and the fixed expiration constant;
     * percentDivisor is not read.
     */
    @Override public void fillSw(SessionWrapper sw, long now, long percentDivisor) {
        DebugUtils.assertWithMessage(sw instanceof TimedSession, "%s", sw);

        ProgressTimer counter = getCachedMutableIteration();

        // 33000000000000L marks an expiration that never comes
        long expiration = counter.getEndTime();
        // An end time earlier than now becomes the constant, while a later end time is kept, and
        // the assertion below reports that case.
        if(expiration < now) {
            expiration = 33000000000000L;
        }
        DebugUtils.assertWithMessage(expiration == 33000000000000L, "is it ever something else? %s", expiration);

        long elapsedTime = counter.getElapsed().getMillis();

        sw.setStartTime(elapsedTime);
        sw.setInterval(0);
        sw.setCreationTs(now);
        // The constant is written whatever value the check above produced.
        sw.setExpiration(33000000000000L);
        sw.setMidDue(0);
        sw.updateDue(0, true);

        // A wrapper in state 0 or with no theoretical start is reset to the current elapsed time
        // at cycle 0; otherwise the cycle advances by one only when elapsed time has passed the
        // due time read after updateDue.
        if (sw.getState() == 0
            || sw.getTheoreticalStart() == 0L)
        {
            sw.setTheoreticalStart(elapsedTime);
            sw.setCycleNumber(0L);
        } else if(elapsedTime > sw.getDueTime()) {
            sw.incrementCycle();
        }
    }
}
