/*
 * Represents one scheduled action of a session: the event-action proto, its due time, its
 * operation, loaded lazily by op id, and the owning session. Callers bind the fields through
 * update, which takes an explicit due time, or through updateAndGetDue, which derives it from the
 * session's anchor. Instances then order by due time through compareTo. When an event fires,
 * process decides from the session state whether it blocks, advances or spawns the session, and
 * then runs the operation's side effects: notification, wheel and session-action messages,
 * ringtone, speech, visuals and screen lock. It returns whether the event blocked, and removes a
 * non-blocking event through the caller's iterator.
 */
package com.melretia;

import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.TimeFormatter;
import com.melretia.model.AlertOperation;
import com.melretia.model.OperationsHelper;
import com.melretia.model.Refreshable;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;

import java.util.Iterator;

/** Wraps a session's event action together with its due time and operation.
 */
public class SessionEvent implements Comparable {

    // pb-derived
    private PB.EventActionsPb eventActions = null;
    /**
     * compareDue asserts this is non-zero, so it must be set through update, updateAndGetDue or
     * copyFrom before instances are ordered.
     */
    protected long dueTime;
    /**
     * Text form of the event anchor. It is rebuilt on each update and read only by toString in
     * this class.
     */
    private String eventDescr = null;

    // services and managers
    private AlertOperation operation = null;

    // internals
    private SessionWrapper session;
    private static final String TAG = SessionEvent.class.getSimpleName();

    public SessionEvent() {
    }

    /**
     * Delegates to compareDue; the cast throws ClassCastException for any object that is not a
     * SessionEvent.
     */
    @Override
    public int compareTo(Object another) {
        return compareDue((SessionEvent) another);
    }

    /**
     * Used when a non-blocking event with a popup fires. A new session starting at the call time
     * is spawned and saved, then given a copy of this event rebound to it, and started with run.
     * The original event and its session are left as they were.
     */
    private static void scheduleSpawn(SessionEvent ea, long timeCall) {
        SessionWrapper s3 = ea.session.spawnWithStart(timeCall);
        DebugUtils.assertWithMessage(s3.getTheoreticalStart() > 0L, "%s", s3);
        s3.saveIfDirty(false);
        SessionEvent ea3new = new SessionEvent();
        ea3new.copyFrom(ea);
        ea3new.session = s3;
        s3.addActionable(ea3new);
        s3.run();
    }

    public long getDueTime() {
        return dueTime;
    }

    /**
     * Returns true only when the event blocks. realCallTime is when the event was meant to fire
     * and now is the actual clock; the gap between them drives the backlog skip.
     */
    public boolean process(long realCallTime, Iterator<SessionEvent> di) {
        PB.OperationPbOrBuilder opPb = getOperation().getProto();
        long now = System.currentTimeMillis();

        // This is also false whenever the operation shows no popup, which sends such events to the
        // skip branch below.
        boolean atCorrectStartingState = isBlocking(getSession(), realCallTime);

        boolean handledEvent = false;
        // A blocking event advances the current session and raises its alert. A popup event that
        // does not block spawns a new session at the call time and then advances the current one.
        if ((atCorrectStartingState) || operation.shouldShowPopup(true)) {
            // action 1 - handle the alert
            if (atCorrectStartingState) {
                session.advanceOnTimer(realCallTime, atCorrectStartingState);
                DebugUtils.assertWithMessage(session.getActionables().size() > 0, "no actionables: %s", session);
                operation.handleAlert(CdApplication.appContext, session);
            } else {
                scheduleSpawn(this, realCallTime);
                session.advanceOnTimer(realCallTime, atCorrectStartingState);
            }
            handledEvent = true;
        } else {
            // AUTO SKIP THE ITEM (DUE TO BACK LOG)
            long ignoreMissedMoment = opPb.getTimeToForget();
            // Backlog skip: with timeToForget 600000 and a call time 700000 ms ago, 700000 >
            // 600000, so the event is removed and every side effect below is skipped. A
            // timeToForget of 0 turns this off.
            if (ignoreMissedMoment != 0L && now - realCallTime > ignoreMissedMoment) {
                if (!atCorrectStartingState)
                    getSession().removeActionable(this, di);
                return atCorrectStartingState;
            }
        }
        // OTHERWISE, CONTINUE
        if (opPb.hasEventVisuals() && isAnchoredNow()) {
            if (!handledEvent) {
                if ("OP_CONT".equals(opPb.getSessionAction())) {
                    if (session.hasActiveRepeat())
                        session.advanceOnTimer(realCallTime, atCorrectStartingState);
                } else {
                    if (session.hasActiveRepeat())
                        session.advanceOnTimer(realCallTime, atCorrectStartingState);
                    else {
                        session.advanceOnTimer(realCallTime, atCorrectStartingState);
                    }
                }
            }

            if (session.getExpiration() <= realCallTime && !operation.isContinueSession()) {
                SessionUtil.sendSessionMessage(255, null, 10L);
            }
        }
        AlarmNotifier.showScheduledNotification(CdApplication.appContext, this);
        if (opPb.hasWheelAction()) {
            SessionUtil.sendSessionMessage(275, opPb.getWheelAction(), 0L);
        }
        // The session action is sent back through UXReceiver as a UX call with user action 23,
        // keyed by the session start time.
        if (opPb.hasSessionAction()) {
            PBL.UxCall.Builder u = PBL.UxCall.newBuilder()
                    .setUserAction(23);
            u.setSessionId(session.getStartTime());
            u.setCommand(opPb.getSessionAction());
            u.setTimestamp(System.currentTimeMillis());
            UXReceiver.sendUxCall(CdApplication.appContext, u.build());
        }
        if (operation.hasRingtone()) {
            AlarmSoundPlayer.getInstance().startPlayback(operation);
        }
        if (operation.hasTextToSay()) {
            // Speech happens in the callback after TTS init, and only for the text %t, which is
            // replaced by the formatted event anchor.
            AlertOperation.initTts(CdApplication.appContext, new Refreshable() {
                @Override
                public void refresh() {
                    if ("%t".equals(operation.getTextToSay())) {
                        String text = TimeFormatter.formatEventAnchor(eventActions, true);
                        operation.speakText((CharSequence) text);
                    }
                }
            });
        }
        session.updateVisuals(this, true);
        if (opPb.hasEventVisuals()) {
            session.launchFullscreen(eventActions, opPb.getEventVisuals());
            SessionUtil.sendSessionMessage(253, session, 0L);
        }

        // A non-blocking event runs once, so it is removed from its session through the iterator
        // the caller is walking.
        if (!atCorrectStartingState) {
            getSession().removeActionable(this, di);
        }
        // Screen lock 0 sends message 257 with false and -1 sends it with true; other values send
        // nothing.
        if (opPb.hasScreenLock()) {
            if (opPb.getScreenLock() == 0L) {
                SessionUtil.sendSessionMessage(257, false, 0L);
            } else if (opPb.getScreenLock() == -1L) {
                SessionUtil.sendSessionMessage(257, true, 0L);
            }
        }
        return atCorrectStartingState;
    }

    /**
     * True only for anchor 9 with zero delta; any other anchor or any offset gives false.
     */
    public boolean isAnchoredNow() {
        return eventActions.getAnchor() == 9 && eventActions.getDeltaFromAnchor() == 0;
    }

    /**
     * No popup gives false, and a state below 40 gives true. Otherwise a session that is not b2b,
     * or whose expiration is at or before currentTime, blocks unless it is in state 47. A b2b
     * session that has not yet expired never blocks.
     */
    private boolean isBlocking(SessionWrapper s2, long currentTime) {
        boolean atCorrectStartingState = false;
        if (!operation.shouldShowPopup(true)) {
            // stays false
        } else if (s2.getState() < 40) {
            atCorrectStartingState = true;
        } else if (!"b2b".equals(s2.getRepetitionType2()) || (s2.getExpiration() <= currentTime)) {
            if (s2.getState() == 47) {
                // stays false
            } else {
                atCorrectStartingState = true;
                if (s2.getExpiration() > currentTime) {
                    DebugUtils.assertWithMessage(46 != s2.getState(), "should be non blocking %s", s2);
                }
            }
        }
        return atCorrectStartingState;
    }

    /**
     * Orders by due time; ties fall back to the difference of hash codes, so distinct events due
     * at the same moment still get an order, while equal hash codes give 0.
     */
    public int compareDue(SessionEvent ea) {
        DebugUtils.assertWithMessage(dueTime != 0L, "%s", this);
        DebugUtils.assertWithMessage(ea.dueTime != 0L, "%s", ea);
        int comparison = Long.compare(dueTime, ea.dueTime);
        return comparison == 0 ? hashCode() - ea.hashCode() : comparison;
    }

    /**
     * Equal when op id, anchor, delta and due time all match; the session and operation are not
     * compared. The first assertion checks that matching on these three proto fields agrees with
     * full proto equality.
     */
    public boolean equals(Object o) {
        DebugUtils.assertCondition(o instanceof SessionEvent);
        PB.EventActionsPbOrBuilder ea1 = eventActions;
        PB.EventActionsPbOrBuilder ea2 = ((SessionEvent) o).eventActions;
        DebugUtils.assertCondition(
                ((ea1.getOpId() == ea2.getOpId()) &&
                        (ea1.getAnchor() == ea2.getAnchor()) &&
                        (ea1.getDeltaFromAnchor() == ea2.getDeltaFromAnchor())) ==
                        (ea1.equals(ea2))
        );
        return (
                (ea1.getOpId() == ea2.getOpId()) &&
                        (ea1.getAnchor() == ea2.getAnchor()) &&
                        (ea1.getDeltaFromAnchor() == ea2.getDeltaFromAnchor()) &&
                        (dueTime == ((SessionEvent) o).dueTime)
        );
    }

    public String toString() {
        return " ∮" + session.getStartTime() + " due=" + dueTime + " eDescr=" + eventDescr + " eventAction=" + eventActions + " opW:" + (operation == null ? "null" : operation.hashCode()) + " ";
    }

    /**
     * Binds the event to a session and proto with an explicit due time. A cached operation whose
     * id no longer matches is dropped, so getOperation reloads it.
     */
    public void update(SessionWrapper s2, PB.EventActionsPb s4, long time) {
        this.session = s2;
        this.eventActions = s4;
        if (operation != null && operation.getOperationId() != effectiveOpId()) {
            operation = null;
        }
        eventDescr = TimeFormatter.formatEventAnchor(eventActions, false);
        dueTime = time;
    }

    /**
     * Same as update, except that the session computes the due time from the anchor and the given
     * time, and that value is returned.
     */
    public long updateAndGetDue(SessionWrapper s2, PB.EventActionsPb s4, long time) {
        this.session = s2;
        this.eventActions = s4;
        if (operation != null && operation.getOperationId() != effectiveOpId()) {
            operation = null;
        }
        eventDescr = TimeFormatter.formatEventAnchor(eventActions, false);
        dueTime = session.computeAnchorTime(eventActions, time);
        return dueTime;
    }

    /** The id of the operation this event runs: op id 0 falls back to operation 3. */
    private long effectiveOpId() {
        return eventActions.getOpId() == 0 ? 3L : eventActions.getOpId();
    }

    /**
     * Loads once and caches the result. Op id 0 goes through getOperationOrDefault for id 3, and
     * any other id through getOperation.
     */
    public AlertOperation getOperation() {
        if (operation == null) {
            // Op id 0 falls back to operation 3, so the assertion below expects the loaded
            // operation id to equal 3 in that case.
            if (eventActions.getOpId() == 0) {
                operation = OperationsHelper.getOperationOrDefault(3L);
            } else
                operation = OperationsHelper.getOperation(eventActions.getOpId());
        }
        DebugUtils.assertWithMessage(operation.getOperationId() == effectiveOpId(), "%d!=%d", operation.getOperationId(), eventActions.getOpId());
        return operation;
    }

    /**
     * Goal types 0 and 1, and any negative value, count as pending.
     */
    public boolean isGoalPending() {
        return eventActions.getGoalType() < 2;
    }

    public PB.EventActionsPb getEventActions() {
        return eventActions;
    }

    /**
     * Shallow copy: the proto, operation and session references are shared, so scheduleSpawn has
     * to rebind the session afterwards.
     */
    public void copyFrom(SessionEvent ea) {
        eventDescr = ea.eventDescr;
        eventActions = ea.eventActions;
        dueTime = ea.dueTime;
        operation = ea.operation;
        session = ea.session;
    }

    /**
     * Valid requires a start time other than -1 and a non-zero state; the assertions flag each
     * failing case before false is returned.
     */
    public boolean isValid() {
        DebugUtils.assertWithMessage((session != null), "null sw");
        DebugUtils.assertWithMessage(session.getStartTime() != -1L, "%s", session);
        DebugUtils.assertWithMessage(session.getState() != 0, "%s", session);
        return session != null && session.getStartTime() != -1L && session.getState() != 0;
    }

    /**
     * The session's start time serves as its id, as it does in the UX call built by process.
     */
    public long getSessionId() {
        return session.getStartTime();
    }

    public SessionWrapper getSession() {
        return session;
    }
}
