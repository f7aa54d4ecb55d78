/*
 * Wraps a stopwatch-kind session model in a SessionWrapper, and asserts in the constructor,
 * requestState and setStateInternal that the model is a StopwatchSession and the state is 0, 50 or
 * 52. State changes go through setStateInternal, which may first rebuild the event schedule, then
 * updates SessionCache and optionally saves. rebuildSchedules turns the model's start and mid
 * events, with their child events, into futureActionables and pending entries and sets midDue to
 * the first future due time. Elapsed time comes from startTime plus interval while in state 52,
 * and describeDebug builds the text that toString also returns.
 */
package com.melretia.model;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.SessionEvent;
import com.melretia.SessionCache;
import com.melretia.pb.PB;

public class StopwatchSession2 extends SessionWrapper {

	/**
	 * Also serves as the lock in setStateInternal; being static, it makes state changes of all
	 * instances wait on each other.
	 */
	protected static final String logTag = StopwatchSession2.class.getSimpleName();

	/** 	Creates a new wrapper around the PB of the given one. */
	public StopwatchSession2 cloneFrom(StopwatchSession2 other) {
		// Only other's model is passed on; the receiver's own fields play no part in the result.
		SessionModel pb = other.getPb();
		DebugUtils.assertWithMessage(pb instanceof StopwatchSession, "how? %s", pb);
		return new StopwatchSession2(pb);
	}

	public StopwatchSession2(SessionModel copyFromPb) {
		super(copyFromPb);
		DebugUtils.assertWithMessage(copyFromPb instanceof StopwatchSession, "how? %s", copyFromPb);
	}

	public StopwatchSession2(long sessionId) {
		super(sessionId);
		// A sessionId of 1 is rejected by assertion; the hash code is traced so the instance can
		// be followed in debug output.
		DebugUtils.assertWithMessage(sessionId!=1, "how? %s .. %s", sessionId, this);
		DebugUtils.traceObject(hashCode());
	}

	@Override
	public long getActiveTime() {
		// In auto state the live elapsed value from getDefaultDue is used (0 unless running);
		// otherwise the stored interval.
		long activeTime = isAutoState() ? getDefaultDue() : getInterval();
		return activeTime;
	}

	@Override
	public SessionWrapper spawnCopy() {
		// States 31 and 41 may not be copied.
		DebugUtils.assertWithMessage(31 != getState(), "%s", this);
		DebugUtils.assertWithMessage(41 != getState(), "%s", this);
		StopwatchSession2 sw = cloneFrom(this);
		// The copy keeps the source's sessionId as its timerId, which ties the copy back to this
		// wrapper.
		sw.setTimerId(sessionId);
		// Timing fields are carried over only while active; an inactive copy keeps whatever the
		// constructor gave it.
		if(isActive()){
			sw.setMidDue(getMidDue());

			sw.expiration = expiration;
			sw.startTime = startTime;
			sw.theoreticalStart = theoreticalStart;
		}

		DebugUtils.assertWithMessage(getPbKey() == sw.getPbKey(), "bad spawn! \nbefore:%s\nafter:%s", this, sw);
		DebugUtils.assertWithMessage(sw.state == 0 || sw.state == 50 || sw.state == 52, 
				"wtf? %s, %s, %s", CodeChecks.formatSessionCode(sw.state), this, getPb());
		DebugUtils.assertWithMessage(sw.getPb() instanceof StopwatchSession, "how? %s", sw.getPb());
		return sw;
	}

	@Override
	public void setInterval(long timerValue) {
		// Interval may only change in state 0, 50 or 52; marking dirty makes a later save persist
		// the new value.
		DebugUtils.assertWithMessage(state == 0 || 
				state == 52 ||
				state == 50, 
				"%s", state);

		setDirty(true);
		this.interval = timerValue;
	}

	@Override
	public boolean requestState(int newState, long timestamp) {
		DebugUtils.assertWithMessage(newState == 0 || newState == 50 || newState == 52,
				"wtf? %s, %s, %s", CodeChecks.formatSessionCode(newState), this, getPb());
		return super.requestState(newState, timestamp);
	}

	@Override
	public void setStateInternal(int newState, long timestamp, boolean markDirty, boolean saveIfDirty) {
		DebugUtils.assertWithMessage(newState == 0 || newState == 50 || newState == 52,
				"wtf? %s, %s, %s", CodeChecks.formatSessionCode(newState), this, getPb());
		// A dirty model gets its schedule rebuilt before the state changes, from the later of
		// timestamp and startTime; e.g. timestamp 1000 and startTime 5000 rebuild from 5000, so
		// nothing before the start is scheduled.
		if (isPbDirty()) {
			rebuildSchedules(Math.max(timestamp, startTime), true);
		}
		synchronized (StopwatchSession2.logTag) {
			// Requesting the current state is a no-op: changeTs, dirty flag and cache stay
			// untouched.
			if (newState != this.state) {
				int oldState = this.state;
				this.state = newState;
				this.changeTs = timestamp;
				if (markDirty) {
					setDirty(true);
				}
				SessionCache.updateCacheOnStateChange(this, oldState, newState, markDirty);
				// Leaving any state but 0 must leave the wrapper dirty, so markDirty has to be
				// true or the wrapper already dirty.
				DebugUtils.assertWithMessage(oldState == 0 || isDirty(), "not coming from db and not dirty: %s", this);
				if (saveIfDirty && isDirty()) {
					saveIfDirty(false);
				}
				// 50 is paused, 52 is running
				if (this.state == 50) {
					stopped = false;
				} else if (this.state == 52) {
					stopped = true;
				} else {
					// Any other state is only logged and stopped keeps its previous value.
					DebugUtils.logCrashFormat("%s", this.state);
				}
			}
		}
	}

	@Override
	public boolean canEdit() {
		return false;
	}

	@Override
	public long rebuildSchedules(long startTs, boolean trySchedule) {
		// Both collections are emptied first so each rebuild replaces the schedule instead of
		// adding to it.
		this.futureActionables.clear();
		this.pendingActionables.clear();
		if (!trySchedule) {
			DebugUtils.assertWithMessage(isActive(), "%s", this);
		}

		// startTime must be positive, which is why onTimeAdvance skips the rebuild while startTime
		// is 0.
		DebugUtils.assertWithMessage(this.startTime > 0, "%s", this);

		long result = 0;

		//schedule start-event
		if (getPb().hasStartEvent()) {
			PB.EventActionsPb startPb = getPb().getStartEvent();
			SessionEvent startEvent = new SessionEvent();
			long end = startEvent.updateAndGetDue(this, startPb, startTs);
			
			// The start event joins futureActionables only if due at or after startTs, but
			// addPending below is called for it either way.
			if (end >= startTs) {
				futureActionables.add(startEvent);
				DebugUtils.assertCondition(startEvent.isValid());
			}
			addPending(startEvent);
			DebugUtils.assertWithMessage(startPb.getChildEventsCount() == 0, "child events are only for mid and end events");
		}

		//schedule mid-events
		if (getPb().getMidEventCount() > 0) {
			for (PB.EventActionsPb midPb : getPb().getMidEventList()) {
				DebugUtils.assertWithMessage(9 != midPb.getAnchor(), "huh?");
				DebugUtils.assertWithMessage(5 != midPb.getAnchor(), "huh?");
				SessionEvent midSe = new SessionEvent();
				long start = midSe.updateAndGetDue(this, midPb, startTs);
				midSe.getOperation();
				//skip events in the past
				if (start == 0 || start < startTs) {
					addPending(midSe);
					continue;
				} 
				futureActionables.add(midSe);
				if (!trySchedule) {
					DebugUtils.assertWithMessage(midSe.isValid(), "%s  .. %s", midSe.toString(), this);
				}
				
				if (midPb.getChildEventsCount() > 0) {
					for (PB.EventActionsPb cpb : midPb.getChildEventsList()) {
						DebugUtils.assertWithMessage(cpb.getAnchor() == 7, "illegal anchor");
						DebugUtils.assertWithMessage(cpb.getChildEventsCount() == 0, "no grandchildren supported");
						DebugUtils.assertWithMessage( ! cpb.hasDateTimeAnchor(), "only delta in millis is allowed");

						// Child due time is the parent's due plus its delta; e.g. parent due 10000
						// with delta -2000 gives 8000, which goes to pending when startTs is 9000.
						long pb1Start = cpb.getDeltaFromAnchor() + start;//simple relative event

						if (pb1Start >= startTs) {//only relevant child
							SessionEvent e1 = new SessionEvent();
							e1.update(this, cpb, pb1Start);
							futureActionables.add(e1);
							if (!trySchedule) {
								DebugUtils.assertWithMessage(e1.isValid(), "%s  .. %s", e1.toString(), this);
							}
						} else {
							SessionEvent pending = new SessionEvent();
							pending.update(this, cpb, pb1Start);
							addPending(pending);
						}
					}
				}
			}
		}

		//schedule end-event
		if (getPb().hasEndEvent()) {
			// An end event is never scheduled; its presence is only logged.
			DebugUtils.logCrashFormat("meaningless in STOPWATCH: %s", getPb());
		}

		// midDue and the return value are 0 when nothing is in the future, else the due time of
		// futureActionables.first(), so that collection's ordering decides which event wins.
		if (futureActionables.isEmpty()) {
			setMidDue(0);
			result = 0;
		} else {
			setMidDue(futureActionables.first().getDueTime());
			result = getMidDue();
		}
		return result;
	}

	@Override
	public long getTimeToDue() {
		long now = System.currentTimeMillis();
		// Trace: startTime 10000 and now 12000 give 10000 - 12000 + 500 = -1500.
		long runningMillis = startTime - now + 500L;
		return runningMillis;
	}

	@Override
	public String describeDebug(String prefix, int mode) {
		long now = System.currentTimeMillis();
		// The mode picks the reference subtracted from printed times: 1 startTime, 2 midDue, 3
		// now; 0 and any other mode leave 0, so absolute values are printed.
		long nowOrTicks = 0;
		if (mode == 0) {
			nowOrTicks = 0;
		} else if (mode == 1) {
			nowOrTicks = startTime;
		} else if (mode == 2) {
			nowOrTicks = midDue;
		} else if (mode == 3) {
			nowOrTicks = now;
		}

		StringBuilder sb = DebugUtils.obtainBuilder();
		sb.append(prefix);
		sb.append("\u222e").append(getStartTime());
		sb.append('/').append("\u222e\u209a").append(timerId);
		long pbKey = getPbKey();

		// Without a cached model wrapper only the wrapper's own pbKey is shown, with a marker in
		// place of the parent key.
		if ( pbWrapper != null ) {
			if (pbWrapper.isEditable()) {
				sb.append(" [B\u2692]").append("\u26b7");
			} else {
				sb.append(" [\u2302]").append("\u26b7");
			}
			sb.append(pbKey);

			if (pbWrapper.getPbKey() != pbKey) {
				sb.append("!=").append("\u26b7").append(pbWrapper.getPbKey());
			}
			sb.append('/').append("\u26b7\u209a").append(pbWrapper.getParentPbKey());
		} else {
			sb.append(" ").append("\u26b7").append(pbKey);
			sb.append('/').append("-null_cached_pb-");
		}
		sb.append(" #");
		sb.append(hashCode());

		sb.append(" ").append("\u24c8S").append(this.getState());
		if (dirty) {
			sb.append(" (").append("\u26c3").append("*").append(") ");
		} else if (lastTickTs != 0) {
			sb.append(" (").append(now - lastTickTs).append("\u26c0").append(") ");
		} else {
			sb.append("(").append("\u26c0").append(") ");
		}

		// States 1 to 49 are logged as wrong for a stopwatch and the timing part is left out.
		if (getState() < 50 && state != 0) {
			DebugUtils.logCrashFormat("wtf? wrong state for PBKEY_STOPWATCH, %s", sb);
		} else {
			sb.append(" ").append("\u2291");
			if (theoreticalStart != startTime) {
				sb.append(theoreticalStart - nowOrTicks).append(" \u2260 ");
			}
			sb.append("\u228f");

			if (startTime == 0) {
				sb.append("\u29b0");
			} else {
				sb.append(startTime - nowOrTicks).append(" \u291c");

				long millisFromLeft = now - startTime;
				// Differences above 23000000000000 ms are printed as one symbol instead of the
				// number.
				sb.append(millisFromLeft > 23000000000000L ? "\u221e" : millisFromLeft).append("\u2192");

				sb.append(" now").append("[a]=").append(now - nowOrTicks);
			}
			sb.append("\u25f7");
		}

		if (pbWrapper!=null) {
			pbWrapper.appendDebug(sb);
			DebugUtils.assertWithMessage(pbWrapper.getSessionType().equals("st_stopwatch"), "%s", pbWrapper.getSessionType());
		} else {
			sb.append(" -null pb- ");
		}
		sb.append(" [a").append("\u2693").append(nowOrTicks).append("]");

		String s = sb.toString();
		DebugUtils.releaseBuilder(sb);
		return s;
	}

	@Override
	public long computeAnchorTime(PB.EventActionsPbOrBuilder pb1, long startlocal) {
		// Returns 0 for a null argument and for any anchor not listed; anchor 7 logs, then falls
		// through to the 5 and 9 branch, logs again and also returns 0.
		long time = 0;

		DebugUtils.assertCondition(pb1 != null);

		if (pb1 != null) {
			switch (pb1.getAnchor()) {
			case 1:
				// Trace: startTime 10000, delta 3000 and interval 2000 give 11000.
				return startTime + pb1.getDeltaFromAnchor() - interval;
			case 7:
				DebugUtils.logCrashFormat("todo");
			case 5:
			case 9:
				DebugUtils.logCrashFormat("no place here");
				break;
			case 6:
				// This anchor counts from the caller's startlocal instead of the stored startTime.
				return startlocal + pb1.getDeltaFromAnchor();
			case 8:
				return super.computeAnchorTime(pb1, startlocal);
			}
		}
		return time;
	}

	@Override
	public String toString() {
		return describeDebug("STW-SW", 1);
	}

	@Override
	public String buildRepetitionText(boolean withTime, boolean withRepetition, boolean showRepIfTotalCycles1, boolean drawOnlyForActiveState) {
		StringBuilder sb = DebugUtils.obtainBuilder();
		// Cleared first so content left in a pooled builder cannot leak into the text.
		sb.setLength(0);
		if ( drawOnlyForActiveState ) {
			if (isAutoState()) {
				sb.append(DebugUtils.leftMarker);
			} else if (isRepeatingState()) {
				DebugUtils.logCrashFormat("wtf?? %s", this);
				sb.append(DebugUtils.dashChar);
			}
		}

		if (withRepetition ) {
			getPb().appendRepetitionString(sb, this, showRepIfTotalCycles1);
		}
		if (withTime) {
			if (withRepetition) {
				sb.append(' ').append(DebugUtils.bulletChar).append(' ');
			}
			sb.append(getPb().getDefinedTimeMessage(this));
		}
		if ( drawOnlyForActiveState ) {
			if (isAutoState()) {
				sb.append(DebugUtils.dashChar);
			} else if (isRepeatingState()) {
				DebugUtils.logCrashFormat("wtf?? %s", this);
				sb.append(DebugUtils.rightMarker);
			}
		}
		String result = sb.toString();
		DebugUtils.releaseBuilder(sb);
		return result;
	}

	@Override
	public void validate() {
		// Before saving, state must be neither 0 nor 44, theoreticalStart must be positive and the
		// due time must be 0.
		DebugUtils.assertWithMessage(getState() != 0, "saving undef state: %s", this);
		DebugUtils.assertWithMessage(getState() != 44, "saving illegal state: %s", this);
		DebugUtils.assertWithMessage(this.getTheoreticalStart() > 0, "first start=%s", toString());
		DebugUtils.assertWithMessage(this.getDueTime() == 0, "due=%s", toString());
	}

	@Override
	public void markClicked(long timestamp) {
		// Passes state 2 with markDirty and saveIfDirty both true, then cancels background work
		// queued for this session.
		setStateInternal(2, timestamp, true, true);
		BackgroundHandler.cancel(this);
	}

	@Override
	public void markPaused(long timestamp, boolean doSet) {
		// Saving happens only when doSet is true; background work is cancelled in both cases.
		setStateInternal(50, timestamp, true, doSet);
		BackgroundHandler.cancel(this);
	}

	@Override
	public long getDefaultDue() {
		// While running, elapsed is now - startTime + interval; e.g. startTime 1000, now 4000 and
		// interval 500 give 3500. Any other state gives 0.
		return 52 == state ? System.currentTimeMillis() - startTime + interval : 0;
	}

	@Override
	public void onTimeAdvance(long timestamp) {
		if (startTime != 0) {
			rebuildSchedules(timestamp == 0 ? System.currentTimeMillis() : timestamp, true);
			rebuildVisuals();
		}

		// midDue is set to timestamp after the rebuild, overriding the value rebuildSchedules
		// stored.
		this.setMidDue(timestamp);
	}

	@Override
	public long getDigitSnapped() {
		return SessionUtil.maxOfPairs(this.getDefaultDue(), getPb().getDigitMsdAct(), getPb().getDigitMsdEd(), interval);
	}

	@Override
	public long getDigitSnapLimit() {
		long pr = SessionUtil.clampLong(interval, getDefaultDue() + 1500L, isActive() ? getPb().getDigitMsdAct() + 1500L : getPb().getDigitMsdEd());
		return pr;
	}

	public long getStartTimeWithTimeoutAfterActive() {
		return getInterval();
	}

}
