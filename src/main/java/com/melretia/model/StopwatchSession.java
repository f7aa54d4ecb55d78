/*
 * Models a stopwatch session ("st_stopwatch") that counts up from a start and has no end alert or
 * repetition. Starting, starting another and resuming all go through dispatchActivation, which
 * builds a UX call with onActivate_GenerateUxCall and sends it; pausing sends its own UX call from
 * the menu handler. A received call is applied by calcSetSwVarsForActivation_FromUX, which loads
 * the capsule into the wrapper before rebuilding schedules. Many repetition and alert overrides
 * only log and return 0, null or nothing.
 */
package com.melretia.model;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.UXReceiver;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.ElapsedSessionRow;
import com.melretia.ui.RepeatSessionRow;

public class StopwatchSession extends SessionModel {


    private static final String TAG = StopwatchSession.class.getSimpleName();
    /**
     * Returned by getEditablePrefs whatever the repetition flag.
     */
    private int[] editablePrefs = new int[]{18, 13};


    public StopwatchSession(long pbKey, long templateKey, PB.SessionPbOrBuilder sessionPb) {
        super(pbKey, templateKey, sessionPb);
    }

    /**
     * Expects a StopwatchSession2 wrapper; recycles a RepeatSessionRow or creates one, then binds
     * it.
     */
    public static View createStopwatchView(SessionInfo wrapper, View convertView, Context context) {
        DebugUtils.assertWithMessage(wrapper instanceof StopwatchSession2, "%s", wrapper);
        RepeatSessionRow view;
        if (convertView != null && convertView instanceof RepeatSessionRow) {
            view = (RepeatSessionRow) convertView;
        } else {
            view = new RepeatSessionRow(context);
        }
        view.bind(wrapper);
        return view;
    }

    /**
     * The icon decides the row class: icons in CodeChecks' second special set get an
     * ElapsedSessionRow, all others a RepeatSessionRow. The recycled view is reused only when its
     * class matches that choice; a mismatch gets a new row. For example, an ElapsedSessionRow
     * passed in with an icon outside the set is replaced by a new RepeatSessionRow.
     */
    public static View createItemView(SessionInfo sw, View tr, Context Ctx) {
        final ViewGroup view;
        int iconRes = sw.getIconRes();
        if (tr == null) {
            if (CodeChecks.isSpecialSetTwo(iconRes)) {
                ElapsedSessionRow elapsedSessionRow = new ElapsedSessionRow(Ctx);
                view = elapsedSessionRow;
                elapsedSessionRow.bind(sw);
            } else {
                RepeatSessionRow repeatSessionRow = new RepeatSessionRow(Ctx);
                view = repeatSessionRow;
                repeatSessionRow.bind(sw);
            }
        } else if (tr instanceof ElapsedSessionRow) {
            if (CodeChecks.isSpecialSetTwo(iconRes)) {
                ElapsedSessionRow elapsedSessionRow2 = (ElapsedSessionRow) tr;
                view = elapsedSessionRow2;
                elapsedSessionRow2.bind(sw);
            } else {
                RepeatSessionRow repeatSessionRow2 = new RepeatSessionRow(Ctx);
                view = repeatSessionRow2;
                repeatSessionRow2.bind(sw);
            }
        } else {
            DebugUtils.assertWithMessage(tr instanceof RepeatSessionRow, "%s", tr instanceof RepeatSessionRow);
            if (CodeChecks.isSpecialSetTwo(iconRes)) {
                ElapsedSessionRow elapsedSessionRow3 = new ElapsedSessionRow(Ctx);
                view = elapsedSessionRow3;
                elapsedSessionRow3.bind(sw);
            } else {
                RepeatSessionRow repeatSessionRow3 = (RepeatSessionRow) tr;
                view = repeatSessionRow3;
                repeatSessionRow3.bind(sw);
            }
        }
        return view;
    }

    @Override
    public AlertOperation getEndOperation_UI() {
        // A stopwatch has no end operation, so callers get null.
        return null;
    }

    @Override
    public int onMenuActionClicked(Context ctx, MenuItem item, SessionWrapper sw, SessionModel sm, int ofs, long clickedDay, boolean inHistory, boolean futureExpanded, boolean current) {
        switch (item.getItemId()) {
            case R.id.menu_sop_edit_session_time:
                if (current) {
                    return -2;
                }
                // falls through
            case R.id.menu_sop_stop:
                if (!current) {
                    return -2;
                }
                break;
            case R.id.menu_sop_activate:
                if (current) {
                    if (futureExpanded) {
                        DebugUtils.logCrashFormat("how to get sw?");
                    }
                    // Returns 2 for a current session without sending anything.
                    return 2;
                }
                break;
            case R.id.menu_sop_start_another:
                if (futureExpanded) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Starts a new StopwatchSession2 built from this session's protobuf at the
                    // current time.
                    dispatchActivation(ctx, new StopwatchSession2(sw.getPb()), currentTimeMillis, ofs, -1L, -1L);
                }
                return 2;
            case R.id.menu_sop_pause:
                if (!current) {
                    if (futureExpanded) {
                        // Sends user action 10 with the default due time as the capsule interval,
                        // keyed by the session's start time.
                        UXReceiver.sendUxCall(ctx, PBL.UxCall.newBuilder().setUserAction(10).setSessionCapsule(PBL.SessionCapsule.newBuilder().setInterval(sw.getDefaultDue())).setSessionId(sw.getStartTime()).setTimestamp(System.currentTimeMillis()).build());
                    }
                    // A session that is already stopped returns 2, and a running one returns -2;
                    // resume below returns the reverse.
                    return sw.stopped ? 2 : -2;
                }
                break;
            case R.id.menu_sop_resume:
                if (!current) {
                    if (futureExpanded) {
                        // Passes the existing start time and timer id, but dispatchActivation
                        // builds the call from the wrapper alone.
                        dispatchActivation(ctx, sw, System.currentTimeMillis(), ofs, sw.getStartTime(), sw.getTimerId());
                    }
                    return sw.stopped ? -2 : 2;
                }
                break;
            default:
                break;
        }
        return super.onMenuActionClicked(ctx, item, sw, sm, ofs, clickedDay, inHistory, futureExpanded, current);
    }

    @Override
    public int getListItemType() {
        return 3;
    }

    @Override
    public String getSessionType() {
        return "st_stopwatch";
    }

    @Override
    @Deprecated
    public long getSchedRepeatDuration(SessionWrapper wrapper) {
        DebugUtils.logCrashFormat("Deprecated, still used??");
        return wrapper.getInterval();
    }

    @Override
    public String getSessionTimeDescription(SessionWrapper wrapper) {
        // Described by an approximate duration of the wrapper's due time.
        return TimeFormatter.formatApproxDuration(wrapper.getDueTime(), true);
    }

    @Override
    public int[] getEditablePrefs(boolean hasRepetition) {
        return editablePrefs;
    }

    @Override
    public void appendRepetitionString(StringBuilder message, SessionWrapper sw, boolean graph) {
        //not a repetition
    }

    @Override
    public int getButtonModeForRepetition(long wrapper) {
        DebugUtils.logCrashFormat("not relevant %s", this);
        return 0;
    }

    @Override
    public PBL.SessionCapsule generateResumeCapsule(SessionWrapper wrp, long positiveOrAbsoluteReferenceTickEvent) {
        DebugUtils.logCrashFormat("todo? currently only Interval has impl for this. %s", wrp);
        return null;
    }

    @Override
    public String getDefaultStartIcon(int forOldTimerId) {
        // Icon id 50 gets the resume icon; every other id gets the start icon.
        if (forOldTimerId == 50) {
            return "resume_up";
        }
        return "start_stopper";
    }

    @Override
    public int getFragmentTypeForSession(SessionWrapper ssession) {
        return 992;
    }

    @Override
    public String getDefinedTimeMessage(SessionWrapper wrapper) {
        if (wrapper.isActive()) {
            // An active stopwatch shows its start time. An inactive one with interval 0 shows the
            // stopwatch label; with any other interval it shows paused.
            return TimeFormatter.formatTime(wrapper.getStartTime2());
        }
        return wrapper.getInterval() == 0 ? ResStrings.getString(R.string.type_stopwatch) : ResStrings.getString(R.string.paused);
    }

    @Override
    public void doUpdateVariablesOnDismissOrSnooze(SessionWrapper sessionWrapper, long deferredUntil, int actionPush) {
        DebugUtils.logCrashFormat("not relevant");
    }

    @Override
    public int getActiveStateByRepeatType() {
        return 52;
    }

    @Override
    public void doDrawEventsWidget(Canvas canvas, View nsv) {
        DebugUtils.logCrashFormat("todo");
    }

    @Override
    public void calcSetSwVarsForActivation_FromUX(SessionWrapper wrapper, PBL.UxCall uxCall) {
        // The capsule must be loaded first, because rebuildSchedules works from the wrapper's
        // fields at the current time.
        wrapper.loadCapsule(uxCall.getSessionCapsule());
        wrapper.rebuildSchedules(System.currentTimeMillis(), true);
    }

    @Override
    public void calcSetVarsForActivation_OnStartSet(PBL.SessionCapsule.Builder capsuleb, long timestamp) {
        long o = 0;
        // All three time fields take the same timestamp, and both interval arguments are 0.
        SessionWrapper.fillCapsuleTimes(capsuleb,
                timestamp,
                timestamp,
                timestamp,
                o,
                0,
                33000000000000L, o);

        DebugUtils.logCrashFormat("todo: test carefully");
    }

    @Override
    public PB.SessionRepetition.Builder getDefaultRepetition() {
        DebugUtils.logCrashFormat("not relevant");
        return null;
    }

    @Override
    public void updateSessionVarsOnRepeat(SessionWrapper sessionWrapper, long continueFromTimestamp) {
        DebugUtils.logCrashFormat("currently not called");
    }

    @Override
    public PBL.UxCall onActivate_GenerateUxCall(SessionWrapper sw, long when) {
        DebugUtils.logMessage("clicked start PBKEY_STOPWATCH: " + sw);

        // The wrapper's protobuf is expected to equal this model; a mismatch is reported but does
        // not stop the call.
        DebugUtils.assertWithMessage(sw.getPb().equals(this), "%s", sw.getPb(), this);
        // A wrapper whose stored type differs is logged and switched to "st_stopwatch" before its
        // protobuf is copied into the call.
        if (!sw.getPb().getSessionType().equals("st_stopwatch")) {
            DebugUtils.logCrash();
            sw.onSessionUpdate("st_stopwatch");
        }
        PBL.UxCall.Builder uxCallb = PBL.UxCall.newBuilder();

        // User action 8 carries the full built protobuf. The session id is the start time and the
        // parent id is the timer id.
        uxCallb.setUserAction(8);
        uxCallb.setSessionPb(sw.getPb().getPbBuilt());
        uxCallb.setTimestamp(when);
        uxCallb.setSessionId(sw.getStartTime());
        uxCallb.setParentSessionId(sw.getTimerId());

        PBL.SessionCapsule.Builder capsuleb = PBL.SessionCapsule.newBuilder();
        long theoreticalStart = sw.getTheoreticalStart();
        long creationTs = sw.getCreationTs();
        // Unset creation and theoretical start times (0) fall back to when. The wrapper's interval
        // is carried over only when a theoretical start exists. For example, theoreticalStart 0
        // sends interval 0, while theoreticalStart 1000 with interval 5000 sends 5000.
        SessionWrapper.fillCapsuleTimes(capsuleb,
                creationTs == 0 ? when : creationTs,
                theoreticalStart == 0 ? when : theoreticalStart,
                when,
                theoreticalStart == 0 ? 0 : sw.getInterval(),
                0,
                33000000000000L, 0);

        uxCallb.setSessionCapsule(capsuleb);
        return uxCallb.build();
    }

    @Override
    public SessionModel onActivate_SetLeftoversToCachedTimeDef(SessionWrapper wrapper, long when) {
        return this;
    }

    @Override
    public long getTotalInterval() {
        DebugUtils.logCrashFormat("meaningless in PBKEY_STOPWATCH - probably a mistake coming here.. %s", this);
        return 0;
    }

    public void dispatchActivation(Context ctx, SessionWrapper new_sw, long when, int justActionPush, long deactivateRN, long deactivateRN_Parent) {
        // Only stopwatch wrappers are expected; the call is built by onActivate_GenerateUxCall and
        // sent right away.
        DebugUtils.assertCondition(new_sw.getPb().getSessionType().equals("st_stopwatch"));

        UXReceiver.sendUxCall(ctx, onActivate_GenerateUxCall(new_sw, when));
    }
}
