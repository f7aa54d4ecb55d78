/*
 * A session driven by its start time, whose model is asserted in describeDebug to be of type
 * st_from_time. rebuildSchedules turns the model's start event, mid events and their child events
 * into future actionables and past pending ones, and stores the due of the first future actionable
 * as the mid due. setStateInternal, markClicked and onTimeAdvance drive that state; each state
 * change is serialized on the static TAG4 lock and reported to SessionCache. Nonzero setInterval
 * values and markPaused only log.
 */
package com.melretia.model;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.SessionEvent;
import com.melretia.pb.PB;

public class TimedSession extends SessionWrapper {
    /**
     * Also the monitor in setStateInternal, so state changes of all TimedSession instances are
     * serialized against each other.
     */
    protected static final String TAG4 = TimedSession.class.getSimpleName();

    public TimedSession(SessionModel parent) {
        super(parent);
    }

    public TimedSession(long startTime) {
        super(startTime);
    }


    /**
     * Ignores this and builds a new session around sw's model alone; timer id and timing fields
     * must be copied by the caller, as spawnCopy does.
     */
    public TimedSession copyOf(TimedSession sw) {
        final SessionModel sessionPb = sw.getPb();
        TimedSession stw = new TimedSession(sessionPb);

        return stw;
    }

    @Override
    public long getActiveTime() {
        // In auto state this is the elapsed time from getDefaultDue; otherwise the interval.
        return isAutoState() ? getDefaultDue() : getInterval();
    }

    /**
     * creates a copy of this object, preserving $due-time.
     */
    @Override
    public SessionWrapper spawnCopy() {
        DebugUtils.assertWithMessage(31 != getState(), "%s", this);
        DebugUtils.assertWithMessage(41 != getState(), "%s", this);
        final TimedSession copied = copyOf(this);
        copied.setTimerId(timerId);
        // Timing fields are carried over only while active; an inactive copy keeps its own initial
        // values.
        if (isActive()) {
            copied.setMidDue(getMidDue());
            copied.expiration = expiration;
            copied.startTime = startTime;
            copied.theoreticalStart = theoreticalStart;
        }
        // The copy must resolve to the same model key as the source.
        DebugUtils.assertWithMessage(getPbKey() == copied.getPbKey(), "bad spawn! \nbefore:%s\nafter:%s", this, copied);
        return copied;
    }


    @Override
    public void setInterval(long newInterval) {
        // Zero is accepted silently; any other value is logged. The interval field is left
        // unchanged in both cases.
        if (newInterval != 0) DebugUtils.logCrashFormat("not applicable here. %s", this);
    }


    @Override
    public void setStateInternal(int newState, long ts, boolean isCallerUi, boolean isCommit) {
        // Only states 0, 31, 3, 47 and 49 are accepted. A dirty model is rebuilt first, as of ts
        // but never earlier than startTime.
        DebugUtils.assertWithMessage(newState == 0 || newState == 31 || newState == 3 || newState == 47 || newState == 49, "%s", newState);
        if (isPbDirty()) rebuildSchedules(Math.max(ts, startTime), true);
        synchronized (TAG4) {
            // Setting the current state again does nothing: changeTs, the cache and the stopped
            // flag are left as they are.
            if (newState != state) {
                final int oldState = state;
                state = newState;
                changeTs = ts;
                // UI callers mark the session dirty before the assertion below, which requires a
                // change from a nonzero state to happen on a dirty session.
                if (isCallerUi) setDirty(true);
                SessionCache.updateCacheOnStateChange(this, oldState, newState, isCallerUi);
                DebugUtils.assertWithMessage(oldState == 0 || isDirty(), "not coming from db and not dirty: %s", this);
                // Saves only when the caller asked for a commit and the session is dirty.
                if (isCommit && isDirty()) saveIfDirty(false);
                stopped = true;
            }
        }
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    @Override
    public long rebuildSchedules(long asOf, boolean in1) {
        // Both collections are rebuilt from scratch on each call.
        futureActionables.clear();
        pendingActionables.clear();
        if (!in1) DebugUtils.assertWithMessage(isActive(), "%s", this);
        DebugUtils.assertWithMessage(startTime > 0, "%s", this);

        // The start event goes to the future actionables when its due is at or after asOf, and is
        // added to the pending ones in either case.
        if (getPb().hasStartEvent()) {
            final PB.EventActionsPb eape = getPb().getStartEvent();
            SessionEvent fte = new SessionEvent();
            final long due = fte.updateAndGetDue(this, eape, asOf);
            if (due >= asOf) {
                futureActionables.add(fte);
                DebugUtils.assertCondition(fte.isValid());
            }
            addPending(fte);
            DebugUtils.assertWithMessage(eape.getChildEventsCount() == 0, "child events are only for mid and end events");
        }

        if (getPb().getMidEventCount() > 0) {
            for (PB.EventActionsPb mid : getPb().getMidEventList()) {
                DebugUtils.assertWithMessage(9 != mid.getAnchor(), "huh?");
                DebugUtils.assertWithMessage(5 != mid.getAnchor(), "huh?");
                final SessionEvent fte = new SessionEvent();
                final long firedEventDueTime = fte.updateAndGetDue(this, mid, asOf);
                fte.getOperation();
                // A due of 0 or one before asOf counts as pending; child events are only expanded
                // under mid events that are still in the future.
                if (0 == firedEventDueTime || firedEventDueTime < asOf) {
                    addPending(fte);
                } else {
                    futureActionables.add(fte);
                    if (!in1) DebugUtils.assertWithMessage(fte.isValid(), "%s  .. %s", fte.getSession(), this);
                    if (mid.getChildEventsCount() > 0) {
                        for (PB.EventActionsPb childEapb : mid.getChildEventsList()) {
                            DebugUtils.assertWithMessage(childEapb.getAnchor() == 7, "illegal anchor");
                            DebugUtils.assertWithMessage(childEapb.getChildEventsCount() == 0, "no grandchildren supported");
                            DebugUtils.assertWithMessage(!childEapb.hasDateTimeAnchor(), "only delta in millis is allowed");

                            // A child's due is its parent's due plus its delta. E.g. a parent due
                            // 10,000, delta -3,000 and asOf 8,000 give 7,000, which is before
                            // asOf, so the child goes to pending.
                            final long childEventDueTime = firedEventDueTime + childEapb.getDeltaFromAnchor();
                            if (childEventDueTime >= asOf) {
                                SessionEvent fteChild = new SessionEvent();
                                fteChild.update(this, childEapb, childEventDueTime);
                                futureActionables.add(fteChild);
                                if (!in1)
                                    DebugUtils.assertWithMessage(fteChild.isValid(), "%s  .. %s", fteChild.getSession(), this);
                            } else {
                                SessionEvent fteChild = new SessionEvent();
                                fteChild.update(this, childEapb, childEventDueTime);
                                addPending(fteChild);
                            }

                        }
                    }
                }
            }
        }

        // With nothing left in the future, the mid due is cleared to 0 and 0 is returned.
        if (futureActionables.isEmpty()) {
            setMidDue(0);
            return 0;
        }
        setMidDue(futureActionables.first().getDueTime());
        return getMidDue();
    }


    @Override
    public long getTimeToDue() {
        // E.g. a start 10,000 ms from now gives 10,500; the result goes negative shortly after the
        // start has passed.
        return startTime - System.currentTimeMillis() + 500L;
    }


    @Override
    public String describeDebug(String summaryStr, int alternativeBase) {
        long ts = System.currentTimeMillis(), base = 0;
        // Chooses the base subtracted from the printed times: 0 prints absolute values, 1 is
        // relative to startTime, 2 to midDue, 3 to now; any other value leaves the base at 0.
        switch (alternativeBase) {
            case 0:
                base = 0;
                break;
            case 1:
                base = startTime;
                break;
            case 2:
                base = midDue;
                break;
            case 3:
                base = ts;
                break;
        }

        final StringBuilder sb = DebugUtils.obtainBuilder();
        sb.append(summaryStr);
        sb.append("∮").append(getStartTime()).append("/∮ₚ").append(sessionId);
        long pbKey2 = getPbKey();
        if (null != pbWrapper) {
            if (pbWrapper.isEditable()) sb.append(" [B⚒]⚷");
            else sb.append(" [⌂]⚷");
            sb.append(pbKey2);
            if (pbWrapper.getPbKey() != pbKey2) sb.append("!=⚷").append(pbWrapper.getPbKey());
            sb.append("/⚷ₚ").append(pbWrapper.getParentPbKey());
        } else {
            sb.append(" ⚷").append(pbKey2);
            sb.append("/-null_cached_pb-");
        }


        sb.append(" #").append(hashCode());
        sb.append(" ⓈS").append(getState());

        // Shows a dirty marker, a marker for never ticked, or the milliseconds since the last
        // tick.
        if (dirty) sb.append(" (⛃*) ");
        else if (0 == lastTickTs) sb.append("(⛀) ");
        else sb.append(" (").append(ts - lastTickTs).append("⛀) ");

        // The timing section is printed only for states 49, 3, 31 and 0; any other state is logged
        // instead.
        if ((getState() != 49 && getState() != 3 && getState() != 31 && state != 0)) {
            DebugUtils.logCrashFormat("wtf? wrong state for PBKEY_STOPWATCH, %s", sb);
        } else {
            sb.append(" ⊑");
            // The theoretical start is printed only when it differs from startTime.
            if (theoreticalStart != startTime) {
                sb.append(theoreticalStart - base).append(" ≠ ");
            }
            sb.append("⊏");

            if (startTime == 0) {
                sb.append("⦰");
            } else {

                sb.append(startTime - base).append(" ⤜");
                long dt = ts - startTime;
                // Elapsed values above 23000000000000 are printed as ∞.
                sb.append(dt > 23000000000000L ? "∞" : dt);
                sb.append("→ now[a]=").append(ts - base);
            }
            sb.append("◷");
        }

        if (null != pbWrapper) {
            pbWrapper.appendDebug(sb);
            DebugUtils.assertWithMessage(pbWrapper.getSessionType().equals("st_from_time"), "%s", pbWrapper.getSessionType());
        } else {
            sb.append(" -null pb- ");
        }

        sb.append(" [a⚓").append(base).append("]");

        final String debugMessage = sb.toString();
        DebugUtils.releaseBuilder(sb);
        return debugMessage;
    }


    @Override
    public long computeAnchorTime(final PB.EventActionsPbOrBuilder eape, long parentTime) {
        DebugUtils.assertCondition(eape != null);
        if (null == eape) return 0;
        switch (eape.getAnchor()) {
            case 7:
                DebugUtils.logCrashFormat("todo");
            case 5:
            case 9:
                DebugUtils.logCrashFormat("no place here");
            default:
                return 0;
            case 8:
                return super.computeAnchorTime(eape, parentTime);
            case 1:
                return startTime + eape.getDeltaFromAnchor() - interval;
            case 6:

                return eape.getDeltaFromAnchor() + parentTime;
        }
    }

    @Override
    public String toString() {
        return describeDebug("FT-SW", 1);
    }

    @Override
    public void validate() {
        // A saved session must have a set state, a due time of 0 and the expiration
        // 33000000000000.
        DebugUtils.assertWithMessage(getState() != 0, "saving undef state: %s", this);
        DebugUtils.assertWithMessage(getDueTime() == 0, "due=%d", getDueTime());
        DebugUtils.assertWithMessage(getExpiration() == 33000000000000L, "expiration=%d", getExpiration());
    }

    @Override
    public void markClicked(long ts) {
        // The state is committed first; the background handler's callbacks for this session are
        // cancelled afterwards.
        setStateInternal(3, ts, true, true);
        BackgroundHandler.cancel(this);
    }

    @Override
    public void markPaused(long asOf, boolean isCallerUi) {
        DebugUtils.logCrashFormat("not applicable here. %s", this);
    }

    @Override
    public long getDefaultDue() {
        // Elapsed time since start in state 49, e.g. 65,000 when started 65 s ago; 0 in any other
        // state.
        return 49 == state ? System.currentTimeMillis() - startTime : 0;
    }

    @Override
    public void reset() {
        // Logs, yet still resets the session: id -1, state 0, not stopped, interval 0.
        DebugUtils.logCrashFormat("not applicable here. %s", this);
        setTimerId(timerId);
        super.setSessionId2(-1L);
        state = 0;
        stopped = false;
        interval = 0;
    }

    /**
     * Rebuilds the schedules as of the given time (0 means now) and refreshes the visuals.
     */
    @Override
    public void onTimeAdvance(long inAsOf) {
        // An asOf of 0 is replaced by the current time before schedules and visuals are rebuilt.
        long asOf = (inAsOf == 0) ? System.currentTimeMillis() : inAsOf;
        rebuildSchedules(asOf, true);
        rebuildVisuals();
        setMidDue(inAsOf);

    }


    @Override
    public long getDigitSnapped() {
        // Passes the default due, the model's two digit values and the interval to
        // SessionUtil.maxOfPairs.
        return SessionUtil.maxOfPairs(getDefaultDue(), getPb().getDigitMsdAct(), getPb().getDigitMsdEd(), interval);
    }

    @Override
    public long getDigitSnapLimit() {
        // The third argument depends on activity: 1500 plus the model's active digit value while
        // active, otherwise its edit digit value.
        return SessionUtil.clampLong(interval, getDefaultDue() + 1500, isActive() ? 1500 + getPb().getDigitMsdAct() : getPb().getDigitMsdEd());
    }
}
