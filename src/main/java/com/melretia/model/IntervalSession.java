/*
 * Models a session that runs for a set interval and can repeat, as a subclass of SessionModel. It
 * works out start, due, cycle and repetition-end times and packs them into SessionCapsule
 * messages. It sends UxCall messages for menu actions and starts, and picks the row view a list
 * shows. On activation, onActivate_SetLeftoversToCachedTimeDef adjusts this model's time
 * definition first. onActivate_GenerateUxCall then builds the start call from buildCapsule, or
 * from generateResumeCapsule for state 36. calcRepetitionEnd sets the end time for every capsule
 * path.
 */
package com.melretia.model;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.evvivio.util.SessionUtil;
import com.melretia.RatingDialog;
import com.melretia.SessionCache;
import com.melretia.UXReceiver;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.ActiveSessionRow;
import com.melretia.ui.PausedSessionRow;

import static com.evvivio.util.ResStrings.getString;
import static com.evvivio.util.TimeFormatter.formatApproxDuration;
import static com.evvivio.util.TimeFormatter.formatRelativeDay;
import static com.melretia.DebugUtils.assertCondition;
import static com.melretia.DebugUtils.assertWithMessage;
import static com.melretia.DebugUtils.logCrashFormat;
import static com.melretia.DebugUtils.logMessage;
import static com.melretia.DebugUtils.resetChar;
import static com.melretia.model.CodeChecks.isSpecialSetTwo;
import static com.melretia.model.CodeChecks.isSpecialTwoToFour;
import static com.melretia.model.CodeChecks.isTopRange;

public class IntervalSession extends SessionModel {

    /**
     * Log tag, used only by the verbose log at the end of doUpdateVariablesOnDismissOrSnooze.
     */
    private static final String TAG = IntervalSession.class.getSimpleName();

    @Override
    public String getSessionType() {
        return "st_interval";
    }

    @Override
    public long getSchedRepeatDuration(SessionWrapper sw) {
        // Repetition follows the wrapper's current interval, so an interval edited on the wrapper
        // drives the repeat spacing, not the model's defined duration.
        return sw.getInterval();
    }

    @Override
    public String getSessionTimeDescription(SessionWrapper sw) {
        return formatApproxDuration(sw.getDueTime(), true);
    }

    /**
     * Both arrays hold the same three ids, so getEditablePrefs returns equal contents whichever
     * flag is passed; the arrays themselves are returned, so a caller that writes into them
     * changes this instance's copy.
     */
    private int[] editablePrefs = {
            18,
            14,
            13,
    };

    private int[] readOnlyPrefs = {
            18,
            14,
            13,
    };

    @Override
    public int[] getEditablePrefs(boolean editable) {
        return editable ? editablePrefs : readOnlyPrefs;
    }

    @Override
    public void appendRepetitionString(StringBuilder repetitionString, SessionWrapper sw, boolean activeState) {

        // Appends nothing unless a repetition exists with more than one total cycle; for example
        // stored cycle 3, active, 5 cycles of type b2b gives "2", resetChar, "5 (", the automatic
        // string, ")".
        if (hasRepetition()) {
            PB.SessionRepetition pb = getRepetition();
            if (pb.getTotalCycles() > 1) {
                // States accepted by isSpecialTwoToFour show only the total; in the active state
                // the stored cycle number is reduced by one before it is shown.
                if (!isSpecialTwoToFour(sw.getState())) {
                    repetitionString.append(sw.getCycleNumber() - (activeState ? 1 : 0));
                }
                repetitionString.append(resetChar).append(pb.getTotalCycles()).append(" (");

                String repetitionType = pb.getRepetitionType();
                // Only "b2b" counts as automatic; "tap", an empty type or any other value is shown
                // as manual.
                if ("b2b".equals(repetitionType)) {
                    repetitionString.append(getString(R.string.automatic));
                } else {
                    repetitionString.append(getString(R.string.manual));
                }
                repetitionString.append(")");
            }
        }
    }

    /**
     * Picks the row class from the icon: icons accepted by isSpecialSetTwo get an
     * ActiveSessionRow, all others a PausedSessionRow; a recycled row of the other class is
     * dropped and a fresh one is bound.
     */
    public static View createSessionListView(SessionInfo ci, View ret, Context context) {

        int iconRes = ci.getIconRes();

        // reuse the recycled row only when it is of the kind the icon asks for
        if (ret == null) {
            if (isSpecialSetTwo(iconRes)) {
                View v = new ActiveSessionRow(context);
                ((ActiveSessionRow) v).bind(ci);
                ret = v;
            } else {
                View v = new PausedSessionRow(context);
                ((PausedSessionRow) v).bind(ci);
                ret = v;
            }

        } else {
            if (ret instanceof ActiveSessionRow) {
                if (isSpecialSetTwo(iconRes)) {
                    ((ActiveSessionRow) ret).bind(ci);
                } else {
                    View v = new PausedSessionRow(context);
                    ((PausedSessionRow) v).bind(ci);
                    ret = v;
                }
            } else {
                // In this branch the recycled row is expected to be a PausedSessionRow, because it
                // is not an ActiveSessionRow.
                assertWithMessage(ret instanceof PausedSessionRow, "%s", ret instanceof PausedSessionRow);
                if (isSpecialSetTwo(iconRes)) {
                    View v = new ActiveSessionRow(context);
                    ((ActiveSessionRow) v).bind(ci);
                    ret = v;
                } else {
                    ((PausedSessionRow) ret).bind(ci);
                }
            }
        }
        return ret;
    }

    public static View createSessionView(SessionInfo sessionInfo, View view, Context context) {
        // Always returns a bound PausedSessionRow, reusing the passed view only when it already is
        // one.
        if (view == null || !(view instanceof PausedSessionRow)) {
            view = new PausedSessionRow(context);
        }
        PausedSessionRow bv = (PausedSessionRow) view;
        bv.bind(sessionInfo);
        return view;
    }

    @Override
    public int getListItemType() {
        return 1;
    }

    /**
     * Returns due unchanged when there is no repetition or exactly one cycle; zero cycles or type
     * "tap" get the fixed constant; otherwise start plus interval times cycles, e.g. start 1000,
     * interval 60000, 3 cycles gives 181000.
     */
    private long calcRepetitionEnd(long startTime, long due, long interval) {

        long repetitionEnd = due;
        if (hasRepetition()) {
            PB.SessionRepetition repetition = getRepetition();
            if (repetition.getTotalCycles() != 1) {
                if (repetition.getTotalCycles() == 0 || repetition.getRepetitionType().equals("tap")) {
                    // repeats without a fixed end
                    repetitionEnd = 33000000000000L;
                } else {
                    repetitionEnd =
                            startTime + interval * repetition.getTotalCycles();
                }
            }
        }
        return repetitionEnd;
    }

    /**
     * Returns 2 or -2 for handled items and otherwise defers to the superclass; sendEnabled only
     * controls whether a UxCall is sent, never the returned value.
     */
    @Override
    public int onMenuActionClicked(final Context context, MenuItem item, final SessionWrapper sw,
                                   final SessionModel activeSessionPb, int optionsMenuFlags, long stateUiTs, boolean hellper, boolean sendEnabled, boolean sessionEditable) {
        long currentTime = System.currentTimeMillis();

        assertCondition(sw != null);

        switch (item.getItemId()) {

            case R.id.menu_sop_activate:
                // Activation is handled only for an editable session; it starts a fresh session
                // stamped with stateUiTs.
                if (sessionEditable) {
                    if (sendEnabled) {
                        sendStartUx(context, stateUiTs);
                    }
                    return 2;
                }
                break;

            case R.id.menu_sop_edit_session_time:
                if (sessionEditable) {
                    if (sendEnabled) {
                        // Sends action 15 with the active model's key as both key and base key,
                        // session id -1, timestamp 0, and its defined duration in milliseconds as
                        // the capsule interval.
                        UXReceiver.sendUxCall(context, PBL.UxCall.newBuilder().setUserAction(15).
                                setPbKey(activeSessionPb.getPbKey()).setBaseSessionPbKey(activeSessionPb.getPbKey()).setSessionId(-1L).
                                setEventType(1).setSessionCapsule(PBL.SessionCapsule.newBuilder().setInterval(activeSessionPb.getSessionTimeDef().getDurationByFields().getMilliseconds())).setTimestamp(0L).build());
                    }
                    return 2;
                }
                break;

            case R.id.menu_sop_edit_session_plan:
                // Any state other than 41 returns -2 at once; state 41 falls through to the
                // superclass.
                if (sw.getState() != 41) {
                    return -2;
                }
                break;

            case R.id.menu_sop_stop:
                // Stop is handled only for states inside isTopRange; the wrapper's start time
                // serves as the session id of the call.
                if (isTopRange(sw.getState())) {
                    if (sendEnabled) {
                        UXReceiver.sendUxCall(context, PBL.UxCall.newBuilder().setUserAction(9).setSessionId(sw.getStartTime()).setTimestamp(stateUiTs).build());
                    }
                    return 2;
                }
                break;

            // Always handled: starts a new session at the current time and returns -2 only when
            // the wrapper is in state 41.
            case R.id.menu_sop_start_another: {
                if (sendEnabled) {
                    sendStartUx(context, currentTime);
                }
                return sw.getState() == 41 ? -2 : 2;
            }
            case R.id.menu_sop_pause:
                if (sendEnabled) {
                    // An editable session only logs here; otherwise action 10 is sent, with the
                    // time left to due as the capsule interval.
                    if (sessionEditable) {
                        logCrashFormat("possible?? %s", sw);
                    } else if (sendEnabled) {
                        UXReceiver.sendUxCall(context, PBL.UxCall.newBuilder().setUserAction(10).setSessionCapsule(PBL.SessionCapsule.newBuilder().setInterval(sw.getTimeToDue())).setSessionId(sw.getStartTime()).setTimestamp(System.currentTimeMillis()).build());
                    }
                }
                // The result does not depend on whether a call was sent: 2 only for an active
                // wrapper outside states 41 and 38.
                return (sw.isActive() && sw.getState() != 41 && sw.getState() != 38) ? 2 : -2;
            default:
                break;
        }
        // Items not listed, and listed items whose condition failed, reach the superclass handler.
        return super.onMenuActionClicked(context, item, sw, activeSessionPb, optionsMenuFlags, stateUiTs, hellper, sendEnabled, sessionEditable);
    }

    public IntervalSession(long ts, long what, PB.SessionPbOrBuilder sessionPb) {
        super(ts, what, sessionPb);
    }

    @Override
    public long getTotalInterval() {
        // The full defined duration, as opposed to the wrapper's interval, which can hold a
        // remaining or edited amount.
        return getPbOrBuilder().getSessionTimeDef().getDurationByFields().getMilliseconds();
    }

    /**
     * Starts from the click time: due is click plus interval, and the cycle is 1 plus whole
     * intervals from click to uxCallClicked, e.g. both 10000 with interval 5000 gives cycle 1 and
     * due 15000; a zero interval makes the long division throw ArithmeticException.
     */
    private PBL.SessionCapsule buildCapsule(long uxCallClicked, long clickTs) {
        long startTime = clickTs;
        long interval = getSessionTimeDef().getDurationByFields().getMilliseconds();
        long midDue = startTime + interval;
        // Java long division truncates toward zero, so a gap smaller than one interval in either
        // direction still yields cycle 1.
        long cycle = 1 + (uxCallClicked - startTime) / interval;

        // The repetition end is measured from uxCallClicked, not from the click time used as
        // start.
        long repetitionEnd = calcRepetitionEnd(uxCallClicked, midDue, interval);

        assertWithMessage(cycle > 0, "%s", cycle);
        PBL.SessionCapsule.Builder builder = PBL.SessionCapsule.newBuilder();
        SessionWrapper.fillCapsuleTimes(
                builder,
                startTime, uxCallClicked, clickTs,
                interval, midDue, repetitionEnd, cycle);
        return builder.build();
    }

    @Override
    public SessionModel onActivate_SetLeftoversToCachedTimeDef(SessionWrapper parent, long startTime) {

        // Returns this model unless the wrapper is in state 36 without a changed editable
        // interval, in which case the parent's model is returned as is.
        SessionModel pb = this;

        logMessage("handling start PBKEY_INTERVAL for " + parent);

        if (parent.getState() == 36) {
            assertWithMessage(parent.getTimerId() > -1L,
                    "illegal paused state - no parent %s", parent);
            // An editable wrapper in state 36 whose interval differs from its model's total gets a
            // new duration, worked out against the original session cached under its timer id.
            if (parent.canEdit() && parent.getInterval() != parent.getPb().getTotalInterval()) {
                SessionWrapper orig = SessionCache.getOrCreateSession(parent.getTimerId());
                // Example: parent interval 50000, original interval 40500, total 60000 gives 50000
                // - 40500 + 500 = 10000, and 70000 milliseconds are then set.
                long newValue = parent.getInterval() - orig.getInterval() + orig.getInterval() % 1000;

                PB.TimeDef.Builder sessionTimeDef = getOrCreateSessionTimeDefBuilder();
                PB.DurationByFields.Builder durationByFields;
                if (sessionTimeDef.hasDurationByFields()) {
                    durationByFields = sessionTimeDef.getDurationByFieldsBuilder();
                } else {
                    durationByFields = PB.DurationByFields.newBuilder();
                    sessionTimeDef.setDurationByFields(durationByFields);
                }
                durationByFields.setMilliseconds(
                        newValue +
                                parent.getPb().getTotalInterval());
            } else {
                pb = parent.getPb();
            }
        } else {

            PB.TimeDef.Builder sessionTimeDef = getOrCreateSessionTimeDefBuilder();
            PB.DurationByFields.Builder durationByFields;
            if (sessionTimeDef.hasDurationByFields()) {
                durationByFields = sessionTimeDef.getDurationByFieldsBuilder();
            } else {
                durationByFields = PB.DurationByFields.newBuilder();
                sessionTimeDef.setDurationByFields(durationByFields);
            }
            // Outside state 36 the duration milliseconds are set to the wrapper's current
            // interval.
            durationByFields.setMilliseconds(parent.getInterval());
        }

        return pb;
    }

    @Override
    public String getDefaultStartIcon(int state) {
        // State 36 gets the "resume_down" icon name; every other state gets "start_countdown".
        return state == 36 ? "resume_down" : "start_countdown";
    }

    @Override
    public int getFragmentTypeForSession(SessionWrapper sw) {
        return 992;
    }

    /**
     * Returns null when the parent already has a positive start time; otherwise builds an action 7
     * start call whose parent id is the parent's timer id.
     */
    @Override
    public PBL.UxCall onActivate_GenerateUxCall(SessionWrapper parent, long uxCallTs) {
        logMessage("clicked start: " + parent);
        assertWithMessage(uxCallTs == parent.getClickTs(), "supposed to be the same.. "
                + "%s != %s", uxCallTs, parent.getClickTs());

        final PBL.UxCall startbox;
        if (parent.getStartTime() > 0) {
            startbox = null;
        } else {
            // Reaching here needs a negative start time, so a start time of exactly 0 fails this
            // assertion.
            assertWithMessage(parent.getStartTime() < 0, "%s", parent);

            // A parent whose model is of another type is logged and switched to "st_interval"
            // before the call is built.
            if (!parent.getPb().getSessionType().equals("st_interval")) {
                logCrashFormat("only PBKEY_INTERVAL supposed to reach here, %s", parent);
                parent.onSessionUpdate("st_interval");
            }

            PBL.UxCall.Builder uxCall = PBL.UxCall.newBuilder();

            if (parent.getState() == 36) {
                // paused: resume from the stored parent session
                assertWithMessage(parent.getTimerId() > 0,
                        "illegal paused session %s", parent);
                assertWithMessage(parent.getState() != 31, "is it ok? I use parent for pause and for snooze. %s", parent);

                // Falls back to the parent itself when the cache has no session under its timer
                // id; otherwise the cached session takes on the parent's interval.
                SessionWrapper intervalSession = parent.getTimerId() > 0 ? SessionCache.getSessionOrNull(parent.getTimerId()) : null;

                if (intervalSession == null) {
                    SessionCache.dumpState("?");
                    logCrashFormat("maybe should be a blocking call on async thread. ");
                    intervalSession = parent;
                } else {
                    intervalSession.setInterval(parent.getInterval());
                }
                // Shifts the resume time back by the elapsed part of the interval, e.g. total
                // 60000, parent interval 20000, uxCallTs 100000 passes 60000, so due lands at
                // 120000, which is uxCallTs plus the 20000 left.
                PBL.SessionCapsule sessionCapsule = generateResumeCapsule(intervalSession, uxCallTs - (this.getTotalInterval() - parent.getInterval()));
                uxCall.setSessionCapsule(sessionCapsule);

                uxCall.setSessionPb(getPbBuilt());
            } else {
                {
                    // save the chosen interval into the session definition
                    PB.DurationByFields.Builder durationByFieldsBuilder =
                            PB.DurationByFields.newBuilder();
                    // The wrapper's chosen interval becomes the duration of the time definition
                    // sent with the call, through the wrapper's editable model.
                    durationByFieldsBuilder.setMilliseconds(parent.getInterval());
                    PB.TimeDef.Builder cached = getOrCreateSessionTimeDefBuilder();
                    cached.setDurationByFields(durationByFieldsBuilder);
                    SessionWrapper sw2 = parent;
                    sw2.setVerbose(false);
                    SessionModel pb = sw2.getEditablePb();
                    pb.setSessionTimeDef(cached);
                    uxCall.setSessionPb(pb.getPbBuilt());
                }

                long startTs;
                if (parent.getState() == 36) {
                    logCrashFormat("ever here?? same if is in upper branch. %s", parent);
                    // shift the start, keep the due time
                    startTs = uxCallTs - (this.getTotalInterval() - parent.getInterval());
                } else {
                    startTs = uxCallTs;
                }
                // With startTs equal to uxCallTs the capsule starts at the tap, with cycle 1.
                uxCall.setSessionCapsule(buildCapsule(startTs, uxCallTs));
            }
            uxCall.setUserAction(7);
            uxCall.setParentSessionId(parent.getTimerId());
            uxCall.setTimestamp(uxCallTs);
            startbox = uxCall.build();

        }
        return startbox;
    }

    /**
     * Sends a fresh start with no parent (id -1); the capsule is built with both times equal to
     * when, so it gets cycle 1 and is due at when plus the defined duration.
     */
    public void sendStartUx(Context context, long when) {

        assertWithMessage(getSessionType().equals("st_interval"), "not PBKEY_INTERVAL");

        PBL.UxCall.Builder sessionBareStart = PBL.UxCall.newBuilder();

        sessionBareStart.setUserAction(7);

        PBL.SessionCapsule capsule = buildCapsule(when, when);
        sessionBareStart.setSessionCapsule(capsule);

        sessionBareStart.setSessionPb(getPbBuilt());
        sessionBareStart.setParentSessionId(-1L);
        sessionBareStart.setTimestamp(when);

        UXReceiver.sendUxCall(context, sessionBareStart.build());
    }

    @Override
    public void updateSessionVarsOnRepeat(SessionWrapper sw, long now) {
        long currentStartTime = sw.getTheoreticalStart();

        // Moves the start to the last whole interval boundary at or before now, e.g. theoretical
        // start 1000, interval 300, now 2000 gives amt 3, start 1900, due 2200 and cycle 4; a zero
        // interval throws ArithmeticException.
        long diff = now - currentStartTime;
        long interval = sw.getInterval();
        // The int cast keeps the count in int range, while amt * interval is still computed in
        // long because interval is long.
        int amt = (int) (diff / interval);
        long newStartTime = currentStartTime + amt * interval;

        sw.setStartTime(newStartTime);
        sw.updateDue(newStartTime + interval, true);
        sw.setCycleNumber(amt + 1);

    }

    @Override
    public int getActiveStateByRepeatType() {
        int ret;
        // No repetition maps to 40, "tap" to 44, and "b2b" to 46; any other type trips the
        // assertion and still gets 46.
        if (!getPbOrBuilder().hasRepetition()) {
            ret = 40;
        } else {
            if ("tap".equals(getPbOrBuilder().getRepetition().getRepetitionType())) {
                ret = 44;
            } else {
                assertCondition(getPbOrBuilder().hasRepetition());
                assertWithMessage(getPbOrBuilder().getRepetition().getRepetitionType().equals("b2b"),
                        "unimpl %s", getPbOrBuilder().getRepetition());
                ret = 46;
            }
        }
        return ret;
    }

    @Override
    public PB.SessionRepetition.Builder getDefaultRepetition() {
        // New repetitions default to "tap", which appendRepetitionString shows as manual and
        // calcRepetitionEnd treats as having no fixed end.
        return PB.SessionRepetition.newBuilder().setRepetitionType("tap");
    }

    @Override
    public void calcSetVarsForActivation_OnStartSet(PBL.SessionCapsule.Builder sessionCapsule, long firstActivation) {

        // Due is first activation plus the defined duration; the cycle expression is 1 in every
        // case, since first minus first is zero.
        long interval = getSessionTimeDef().getDurationByFields().getMilliseconds();
        long due = firstActivation + interval;

        SessionWrapper.fillCapsuleTimes(sessionCapsule, firstActivation, firstActivation,
                firstActivation,
                interval, due, calcRepetitionEnd(firstActivation, due, interval), interval > 0 && firstActivation > 0 ? 1 + (firstActivation - firstActivation) / interval : 1);
    }

    @Override
    public void calcSetSwVarsForActivation_FromUX(SessionWrapper sw, PBL.UxCall box) {

        PBL.SessionCapsule sessionCapsule = box.getSessionCapsule();

        // The wrapper's times come straight from the capsule in the call, with nothing computed
        // here.
        sw.loadCapsule(sessionCapsule);
    }

    @Override
    public int getButtonModeForRepetition(long cycleNumber) {
        int ret;

        // Cycle 0 gives mode 1 and cycle 1 gives mode 0; any other value, negatives included, is
        // decided by the repetition type: "tap" gives 3, "b2b" and anything else 2.
        if (cycleNumber == 0) {
            ret = 1;
        } else if (cycleNumber == 1) {
            ret = 0;
        } else {
            PB.SessionRepetition repetition = getRepetition();
            String mode = repetition.getRepetitionType();
            switch (mode) {
                case "b2b":
                    ret = 2;
                    break;
                case "tap":
                    ret = 3;
                    break;
                default:
                    ret = 2;
            }
        }
        return ret;

    }

    @Override
    public PBL.SessionCapsule generateResumeCapsule(SessionWrapper sw, long now) {

        PB.TimeDefOrBuilder sessionTimeDef = sw.getPb().getSessionTimeDef();

        // The step is the full defined duration of the wrapper's model; the wrapper's own interval
        // is not used in the times.
        long interval = sessionTimeDef.getDurationByFields().getMilliseconds();
        assertWithMessage(interval > 0, "%s", sessionTimeDef);
        long timeLeft = sw.getInterval();
        long due = now + interval;

        // Backdates the start by the cycles already run, e.g. now 500000, interval 60000, cycle 3
        // gives start 380000 and due 560000; with 5 cycles the end is 680000.
        long startTime = now - interval * (sw.getCycleNumber() - 1);
        long repetitionEnd = calcRepetitionEnd(startTime, due, interval);

        long startFrom = sw.getCreationTs();
        PBL.SessionCapsule.Builder builder = PBL.SessionCapsule.newBuilder();
        // A creation time of 0 is replaced by now.
        SessionWrapper.fillCapsuleTimes(builder, startFrom == 0 ? now : startFrom,
                startTime,
                now,
                interval, due, repetitionEnd, sw.getCycleNumber());
        assertWithMessage(sw.getCycleNumber() > 0, "%s", sw.getCycleNumber());
        return builder.build();
    }

    @Override
    public String getDefinedTimeMessage(SessionWrapper sw) {
        String definedTime;
        // An active wrapper shows the future mid-due if there is one, else its due time, or the
        // past-due string once due has passed; an inactive one shows now plus its interval.
        if (sw.isActive()) {

            long mid = sw.getMidDueIfFuture();
            if (mid == 0) {
                if (sw.getDueTime() < System.currentTimeMillis()) {
                    definedTime = getString(R.string.past_due);
                    return definedTime;
                } else {
                    mid = sw.getDueTime();
                }
            }
            definedTime = formatRelativeDay(mid);
        } else {
            definedTime = formatRelativeDay(System.currentTimeMillis() + sw.getInterval());
        }
        return definedTime;
    }

    @Override
    public void doUpdateVariablesOnDismissOrSnooze(SessionWrapper sw, long now, int snoozeInterval) {
        long timestamp = System.currentTimeMillis();

        // Only intervals over 10000 milliseconds record a launch for the rating dialog.
        if (sw.getInterval() > 10000L) {
            RatingDialog.recordLaunch();
        }

        // A wrapper with an active repeat must already have its due, start and mid-due moved
        // forward; it is then stored as is, with no change of state.
        if (sw.hasActiveRepeat()) {
            assertWithMessage(sw.getDueTime() >= timestamp, "need to update times before calling here. %s", sw);
            assertWithMessage(sw.getStartTime2() <= System.currentTimeMillis(), "need to update %s", sw);
            assertWithMessage(sw.getMidDue() >= timestamp, "need to update %s", sw);

            SessionDatabase.getInstance().updateSession(sw, now);

        } else {
            // Without an active repeat, a state outside isTopRange is set to 12 after checks that
            // it is not already 12, 31 or 41; states in the range are left alone.
            if (!isTopRange(sw.getState())) {
                if (sw.getState() == 46) {
                    assertWithMessage(sw.getExpiration() <= timestamp, "repeating not expired! %s", sw);
                }
                assertWithMessage(sw.getState() != 12, "Already complete ok...? %s", sw);
                assertWithMessage(sw.getState() != 31, "snooze here?? %s", sw);
                assertWithMessage(sw.getState() != 41, "snooze here?? %s", sw);
                sw.setStateInternal(12, now, true, true);
            }
        }

        // A positive snooze interval schedules delayed message 272 for this wrapper; zero or
        // negative schedules nothing.
        if (snoozeInterval > 0) {
            SessionUtil.sendSessionMessageDelayed(272, snoozeInterval, 0, null, now, sw, 5L, true);
        }
        Log.v(TAG, "finish#dismiss");
    }

    @Override
    public void doDrawEventsWidget(Canvas canvas, View v) {
        // Draws nothing on the canvas; the call only writes a log entry.
        logCrashFormat("todo");
    }
}
