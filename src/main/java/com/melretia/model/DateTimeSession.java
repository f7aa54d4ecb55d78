/*
 * Models a session that counts toward a set date and time ("st_to_time"), built from another
 * session, from a stored protobuf or from scratch. The three factory methods copy or create a
 * protobuf builder and stamp it with this type's category, icon, buttons and theme before wrapping
 * it. The fillSw and updateSessionVarsOnRepeat methods move timing values between a ProgressTimer
 * and a SessionWrapper: start, due time, cycle number and expiration. The remaining overrides give
 * this type's list row type, text, icons and fragment type.
 */
package com.melretia.model;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.google.ical.values.RRule;
import com.evvivio.util.ProgressTimer;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.AlarmSessionRow;
import com.melretia.ui.DateTimeSessionRow;

import java.text.ParseException;

/** session with definite end date */
public class DateTimeSession extends SessionPbBase_DateTime {

    private static final String TAG = DateTimeSession.class.getSimpleName();
    /**
     * Returned by getEditablePrefs when the session repeats.
     */
    private int[] editablePrefsRepeat = new int[]{18, 14, 13};
    private int[] editablePrefsNoRepeat = new int[]{18, 14, 13};

    public DateTimeSession(long pbKey, long nonZeroInstancePbKey, PB.SessionPbOrBuilder sessionPb)
    {
        super(pbKey, nonZeroInstancePbKey, sessionPb);
    }



    /**
     * An existing DateTimeSession is returned as the same instance, with no copy and no change of
     * keys. Any other session has its protobuf copied into a new builder, so the source keeps its
     * own type, buttons and theme.
     */
    public static DateTimeSession createFromSession(long pbKey, SessionModel copy, SessionWrapper samePbKey) {
        DateTimeSession model;
        if (copy instanceof DateTimeSession) {
            model = (DateTimeSession) copy;
        } else {
            PB.SessionPbOrBuilder sessionPbOrBuilder = copy.getPbOrBuilder();
            PB.SessionPb.Builder copyPb;
            // A built message is merged into a fresh builder, while a builder is cloned; either
            // way the edits below go to a private copy.
            if(sessionPbOrBuilder instanceof PB.SessionPb){
                PB.SessionPb sessionPb = (PB.SessionPb) sessionPbOrBuilder;
                copyPb = PB.SessionPb.newBuilder().mergeFrom(sessionPb);
            } else {
                copyPb = ((PB.SessionPb.Builder) sessionPbOrBuilder).clone();
            }
            copyPb.setSessionType("st_to_time");
            copyPb.setCategory(ResStrings.getString(R.string.type_date_time));
            copyPb.setDigitPattern("d h:m s");
            copyPb.setDigitsMsdEd(86399999L);
            copyPb.setDigitsMsdAct(3600000L);

            // Existing start and end events are kept; the defaults fill in only where the source
            // had none.
            if(!copyPb.hasStartEvent()) copyPb.setStartEvent(EventActionsWrapper.newDefaultStartBuilder().build());
            if(!copyPb.hasEndEvent()) copyPb.setEndEvent(EventActionsWrapper.newDefaultAlertBuilder().build());
            copyPb.setTsIcon(PB.TsIcon.newBuilder().setIconType(1).setKey("type_alarm"));
            // Cleared first so the source type's buttons do not remain ahead of the three added
            // below.
            copyPb.clearButtonUids();
            copyPb.addButtonUids("Stop");
            copyPb.addButtonUids("ActivateTimeTo");
            copyPb.addButtonUids("DateRepeat");
            copyPb.setThemeOverrides(ThemeLoader.buildFromColor(64));
            long copyKey = copy.getPbKey();
            // An unsaved copy (key 0) borrows its parent's key, so the instance key passed on is
            // non-zero whenever the parent key is.
            long nonZeroInstancePbKey = copyKey == 0 ? copy.getParentPbKey() : copyKey;

            DateTimeSession copyModel = new DateTimeSession(pbKey, nonZeroInstancePbKey, copyPb);

            copyModel.setPbKey_NoSideEffects(pbKey, copy.getPbKey());
            model = copyModel;
        }
        return model;
    }

    /**
     * Unlike createFromSession, this always replaces the end event with the default alert and
     * leaves the digit settings as they are. The new model has both keys set to 0.
     */
    public static DateTimeSession createFromPb(PB.SessionPbOrBuilder template) {
        PB.SessionPb.Builder copyPb;
        if(template instanceof PB.SessionPb){
            copyPb = PB.SessionPb.newBuilder((PB.SessionPb) template);
        } else {
            copyPb = ((PB.SessionPb.Builder) template).clone();
        }
        copyPb.setCategory(ResStrings.getString(R.string.type_date_time)).setSessionType("st_to_time");
        copyPb.setEndEvent(EventActionsWrapper.newDefaultAlertBuilder());
        copyPb.setTsIcon(PB.TsIcon.newBuilder().setIconType(1).setKey("type_alarm"));
        copyPb.clearButtonUids();
        copyPb.addButtonUids("Stop");
        copyPb.addButtonUids("ActivateTimeTo");
        copyPb.addButtonUids("DateRepeat");
        copyPb.setThemeOverrides(
                ThemeLoader.buildFromColor(64)
        );

        return new DateTimeSession(0, 0, copyPb);
    }

    public static DateTimeSession createNew(long templateId) {
        // Only templates 0 and 3 are expected; any other id is reported but still used as the
        // instance key.
        DebugUtils.assertWithMessage(templateId == 3 || templateId == 0, "%s", templateId);
        PB.SessionPb.Builder copyPb;
        // A fresh builder has no button ids, so no clearButtonUids call is needed before adding
        // them.
        copyPb = PB.SessionPb.newBuilder();
        copyPb.setCategory(ResStrings.getString(R.string.type_date_time)).setSessionType("st_to_time");
        copyPb.setEndEvent(EventActionsWrapper.newDefaultAlertBuilder());
        copyPb.setTsIcon(PB.TsIcon.newBuilder().setIconType(1).setKey("type_alarm"));
        copyPb.addButtonUids("Stop");
        copyPb.addButtonUids("ActivateTimeTo");
        copyPb.addButtonUids("DateRepeat");
        copyPb.setThemeOverrides(
                ThemeLoader.buildFromColor(64)
        );

        return new DateTimeSession(0, templateId, copyPb);
    }




    /**
     * A recycled view is reused only when it is already a DateTimeSessionRow; otherwise a new row
     * is made. Either way it is bound to the wrapper.
     */
    public static View createDateTimeView(SessionInfo wrapper, View convertView, Context context) {
        DateTimeSessionRow view;
        if (convertView != null && convertView instanceof DateTimeSessionRow) {
            view = (DateTimeSessionRow) convertView;
        } else {
            view = new DateTimeSessionRow(context);
        }
        view.bind(wrapper);
        return view;
    }

    /**
     * Recycles the row when it is an AlarmSessionRow, otherwise creates one, and binds it in both
     * cases.
     */
    public static View createItemView(SessionInfo sw, View tr, Context Ctx) {
        final AlarmSessionRow view;
        if (tr != null && tr instanceof AlarmSessionRow) {
            AlarmSessionRow alarmSessionRow = (AlarmSessionRow) tr;
            view = alarmSessionRow;
            alarmSessionRow.bind(sw);
        } else {
            AlarmSessionRow alarmSessionRow2 = new AlarmSessionRow(Ctx);
            view = alarmSessionRow2;
            alarmSessionRow2.bind(sw);
        }
        return view;
    }

    @Override
    public void fillSw(SessionWrapper ret, long tsRightNow, long startTime) {
        ProgressTimer tPeek = getCachedMutableIteration();
        long due;
        long expiration;
        expiration = tPeek.getEndTime();
        due = tPeek.getElapsed().getMillis();
        ret.setStartTime(startTime);
        ret.updateDue(due, true);
        ret.setCycleNumber(tPeek.getPosition());

        long r = 0;
        ret.setInterval(r);
        ret.setCreationTs(tsRightNow);
        ret.setExpiration(expiration);
        // A wrapper in state 0 or without a theoretical start is treated as new: its theoretical
        // start becomes startTime and the cycle number set above is reset to 0. Otherwise the
        // cycle goes up by one when due is later than the wrapper's due time, read after updateDue
        // has run.
        if (ret.getState() == 0 || ret.getTheoreticalStart() == 0L) {
            ret.setTheoreticalStart(startTime);
            ret.setCycleNumber(0L);
        } else if (due > ret.getDueTime()) {
            ret.incrementCycle();
        }
    }

    @Override
    public int getListItemType() {
        return 2;
    }

    @Override
    public String getSessionType() {
        return "st_to_time";
    }

    @Override
    @Deprecated
    public long getSchedRepeatDuration(SessionWrapper wrapper) {
        DebugUtils.logCrashFormat("still used?");
        DebugUtils.assertWithMessage(!wrapper.isSnoozing(), "%s", wrapper);
        DebugUtils.assertWithMessage(wrapper.getInterval() == 86400000L, "%s", wrapper.getInterval());
        // Always one day in milliseconds, the only interval the assertion above accepts.
        return 86400000L;
    }

    @Override
    public String getSessionTimeDescription(SessionWrapper wrapper) {
        StringBuilder message = DebugUtils.obtainBuilder();
        TimeFormatter.appendRepeatSchedule(message, getSessionTimeDef().getTimeToDef(), true);
        DebugUtils.releaseBuilder(message);
        return message.toString();
    }

    /**
     * Both arrays hold the same ids at present, so the flag does not change the result.
     */
    @Override
    public int[] getEditablePrefs(boolean hasRepetition) {
        return hasRepetition ? editablePrefsRepeat : editablePrefsNoRepeat;
    }

    @Override
    public void appendRepetitionString(StringBuilder message, SessionWrapper sw, boolean graph) {
        String rr = getRruleOrNull();
        RRule recur;
        try {
            // The parser takes a full content line, so the stored rule text gets an "RRULE:"
            // prefix first.
            recur = new RRule("RRULE:" + rr);
        } catch (ParseException e) {
            e.printStackTrace();
            recur = null;
        }
        // When parsing fails, nothing is appended and the failure is logged instead.
        if (recur != null) {
            TimeFormatter.appendRecurrence(recur, message);
        } else {
            DebugUtils.logCrashFormat("can't parse rr %s", rr);
        }
    }

    @Override
    public int getButtonModeForRepetition(long wrapper) {
        // Maps 1 to 0, 0 to 1, and any other value to 2.
        return (wrapper == 1) ? 0 : (wrapper == 0) ? 1 : 2;
    }

    @Override
    public String getDefaultStartIcon(int forOldTimerId) {
        return "start_time_to";
    }

    @Override
    public int getFragmentTypeForSession(SessionWrapper ssession) {
        return ssession.isActive() ? 992 : 993;
    }

    @Override
    public String getDefinedTimeMessage(SessionWrapper wrapper) {
        if (wrapper.isActive()) {
            // A midDue of 0 means no future due time, which is shown as missed alerts.
            long midDue = wrapper.getMidDueIfFuture();

            return midDue == 0 ? ResStrings.getString(R.string.has_missed_alerts) : TimeFormatter.formatRelativeDay(midDue);
        } else {
            // An inactive session shows its schedule text, built the same way as
            // getSessionTimeDescription.
            StringBuilder message = DebugUtils.obtainBuilder();
            TimeFormatter.appendRepeatSchedule(message, getSessionTimeDef().getTimeToDef(), true);
            DebugUtils.releaseBuilder(message);
            return message.toString();
        }
    }

    @Override
    public int getActiveStateByRepeatType() {
        return 47;
    }

    @Override
    public void doDrawEventsWidget(Canvas canvas, View nsv) {
        DebugUtils.logCrashFormat("todo");
    }

    @Override
    public PB.SessionRepetition.Builder getDefaultRepetition() {
        // A single cycle started by "tap".
        return PB.SessionRepetition.newBuilder().setRepetitionType("tap").setTotalCycles(1);
    }

    @Override
    public void updateSessionVarsOnRepeat(SessionWrapper sessionWrapper, long continueFromTimestamp) {
        // Starts the timer from the wrapper's current due time and cycle number, then advances it
        // from continueFromTimestamp.
        ProgressTimer tr = new ProgressTimer(sessionWrapper.getDueTime(), sessionWrapper.getCycleNumber());
        try {
            calcTimeTo(tr, continueFromTimestamp, -2L);
        } catch (ParseException e) {
            e.printStackTrace();
            DebugUtils.logCrashFormat("boom");
        }
        // The wrapper is advanced only when the timer has expired and the wrapper's stored
        // expiration lies before continueFromTimestamp.
        if (tr.isExpired()&&sessionWrapper.expiration<continueFromTimestamp) {
            sessionWrapper.maybeAdvance(38, continueFromTimestamp);
        }
        long next = tr.getElapsed().getMillis();
        // The new due time must not be earlier than the time the session continues from.
        DebugUtils.assertCondition(next >= continueFromTimestamp);
        sessionWrapper.setStartTime(continueFromTimestamp);
        sessionWrapper.updateDue(next, true);
        sessionWrapper.setCycleNumber(tr.getPosition());
    }

    @Override
    public SessionModel onActivate_SetLeftoversToCachedTimeDef(SessionWrapper wrapper, long when) {
        return this;
    }

    @Override
    public long getTotalInterval() {
        DebugUtils.logCrashFormat("has meaning? %s", this);
        return 0;
    }

}
