/*
 * Holds the live state of one timer session (a numeric state code, start, theoretical start, due,
 * expiration, mid due, interval and cycle count) on top of a SessionModel pb that is looked up by
 * pb key through SessionCache. State changes go through requestState, setStateInternal and
 * maybeAdvance, which rebuild event schedules when the pb is dirty, update SessionCache and save
 * through SessionDatabase when dirty. rebuildSchedules turns the pb's start, mid and end events
 * into SessionEvent objects split between futureActionables and pendingActionables, and sets
 * midDue to the first future one; getEffectiveDue falls back to dueTime while midDue is 0. run(),
 * posted to BackgroundHandler, moves due events into actionables, processes them and reposts
 * itself for the next due. Editing swaps in a pb copy with key 0 (ensurePbForEdit), and pendingPb,
 * restorePendingPb and commitPb put a snapshot back.
 */
package com.melretia.model;

import android.content.Intent;
import android.databinding.BaseObservable;
import android.graphics.Canvas;
import android.os.Debug;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;

import com.google.protobuf.Descriptors;
import com.evvivio.svg.Icon;
import com.evvivio.svg.SessionView;
import com.evvivio.svg.SvgCache;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.TimeFormatter;
import com.evvivio.util.WakeLocks;
import com.melretia.CdApplication;
import com.melretia.CdFullscreenMessage;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.SessionCallback;
import com.melretia.SessionEvent;
import com.melretia.UXReceiver;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.LoadCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;

import org.joda.time.DateTime;

import static com.melretia.DebugUtils.assertCallerIn;
import static com.melretia.DebugUtils.assertCondition;
import static com.melretia.DebugUtils.assertNotNull;
import static com.melretia.DebugUtils.assertWithMessage;
import static com.melretia.DebugUtils.logCrash;
import static com.melretia.DebugUtils.logCrashFormat;

/**
 *  inner session (timer)
 *
 *  Business object that keeps the session state: repeats, active/paused, future scheds
 */
public class SessionWrapper extends BaseObservable implements SessionInfo, SessionCallback, Runnable {

	/**
	 * Log tag, and also the monitor that requestState and setStateInternal lock on; because it is
	 * a static String, every wrapper instance serializes on the same lock.
	 */
	public static final String SCN = SessionWrapper.class.getSimpleName();

	/**
	 * Time of the last state change. It is written by setStateInternal, markDone and run(), and
	 * getMidDue asserts that midDue is not before it in most states.
	 */
	protected long changeTs = 0;

	/**
	 * Time of the last tick; only describeDebug and getTimeOffset read it, and both treat 0 as no
	 * tick recorded.
	 */
	protected long lastTickTs = 0;
	/**
	 * Starts true so that a new wrapper counts as unsaved; isDirty also ORs in the pb's own dirty
	 * flag.
	 */
	protected boolean dirty = true;
	/**
	 * Interval length in milliseconds; progress, elapsed repeats and percentage anchors (anchor 5)
	 * are computed from it.
	 */
	protected long interval = 0;

	/**
	 * For copies made by the spawn methods this holds the source wrapper's sessionId; -1 means
	 * none, and isSnoozing requires it to be set.
	 */
	protected long timerId = -1;

	/**
	 * -1 until setSessionId2 gives a real id, which also puts the wrapper into SessionCache;
	 * getStartTime returns this value.
	 */
	protected long sessionId = -1;
	/**
	 * Numeric state code; the predicates below test it by range, for example isActive is true for
	 * 38 and above except 50.
	 */
	protected int state = 0;

	/**
	 * next mid anchor TS.
	 */
	protected long midDue = 0;

	/**
	 * Expiration time; handleTick moves the session to state 24 once the current time is more than
	 * 5000 ms past it.
	 */
	protected long expiration = 0;

	/**
	 * session start time
	 */
	protected long startTime = 0;


	/**
	 * Start of the first cycle; getElapsedRepeats counts whole intervals from here, and
	 * appendStartInfo prints it separately when it differs from startTime.
	 */
	protected long theoreticalStart = 0;

	/**
	 * Filled by rebuildSchedules with events whose due is still ahead; run() and removeActionable
	 * take the first element of the set's ordering as the next due.
	 */
	ConcurrentSkipListSet<SessionEvent> futureActionables = new ConcurrentSkipListSet<SessionEvent>(); //events still to come
	/**
	 * Events whose due has passed; rebuildVisuals walks them in reverse to build the color and
	 * icon shown for the session.
	 */
	ConcurrentSkipListSet<SessionEvent> pendingActionables = new ConcurrentSkipListSet<SessionEvent>(); //events already past, used for the visuals
	/**
	 * Pb model; getPb reloads it from SessionCache when its key and pbKey disagree, and
	 * ensurePbForEdit replaces it with an editable copy.
	 */
	SessionModel pbWrapper = null;
	boolean stopped = false;
	boolean verbose = false;
	/**
	 * Created lazily by describeDebug and kept across calls, so each call adds its reference time
	 * to the value the clock already holds.
	 */
	org.joda.time.MutableDateTime debugClock = null;
	/**
	 * Merged color and icon of past events; null means nothing merged yet, and isVisibleOnScreen
	 * treats null as visible.
	 */
	PB.EventVisuals.Builder eventVisuals = null;
	/**
	 * Filled by run() and onTimeAdvance; SessionEvent.process may remove entries through the
	 * iterator it is handed, and hasPendingAlert looks only at the first entry.
	 */
	private final ArrayList<SessionEvent> actionables = new ArrayList<SessionEvent>(); //due events that haven't been dealt with yet.
	private long clickTs = 0;
	/**
	 * Snapshot of the pb taken by ensureCloneAsPb before editing; checkSession and commitPb hand
	 * it to restorePendingPb, and clearPendingPb drops it.
	 */
	PB.SessionPbOrBuilder pendingPb = null;
	private boolean removing = false;
	/**
	 * Starts true; setPinned sets it again whenever the pinned flag actually changes.
	 */
	private boolean visualsDirty = true;
	private long cycleNumber = 0;
	private String comment = "no comment";
	private long pbKey = 0;
	/**
	 * When set, getColor returns its repeat count as the color, and setLabel prefixes the label
	 * when its duration is zero or less.
	 */
	private Session styleOverride = null;
	private SparseBooleanArray boolFlags = new SparseBooleanArray();
	private long dueTime = 0;
	private long creationTs;
	private boolean pbSaved = false;

	/**
	 * The argument is passed to SessionCache.requestPb, the same call setPbKeyAndCache makes with
	 * a pb key; the wrapper has no model until the cache answers through onSessionUpdate, and the
	 * sessionId field stays -1.
	 */
	public SessionWrapper(final long sessionId) {
		setDirty(true);
		SessionCache.requestPb(sessionId, this);
	}

	public SessionWrapper(final SessionModel pbWrapper) {
		// Runs the same callback the cache would, synchronously, so the new wrapper shares the
		// given model object and takes its key.
		setDirty(true);
		onSessionUpdate(pbWrapper.getPbKey(), pbWrapper.getOrigPbOrBuilt(), pbWrapper);
	}

	public static void fillCapsuleTimes(final PBL.SessionCapsule.Builder builder, final long creationTs, final long startTimeTheoretical, final long startTime, final long interval, final long dueTime, final long expiration, final long cycleNumber) {
		// Writes the same seven time fields that saveCapsule writes, but from explicit arguments
		// instead of a wrapper's fields.
		builder.setCreationTs(creationTs);
		builder.setStartTimeTheoretical(startTimeTheoretical);
		builder.setStartTime(startTime);
		builder.setInterval(interval);
		builder.setDueTime(dueTime);
		builder.setExpiration(expiration);
		builder.setCycleNumber(cycleNumber);
	}

	/**
	 * These are session-related invariants.
	 *
	 * pre-condition: Assumes session instance is attached.
	 * @param sw
	 */
	public static void checkSession(final SessionWrapper sw) {
		// The assertion is not guaranteed to stop execution, so the code below still checks for
		// null before using sw.
		assertWithMessage(null != sw, "null sw");

		// A non-mock wrapper must have a positive pb key; anything else is logged as a crash but
		// processing continues.
		if (!(sw instanceof MockSession)) {
			if (sw != null && sw.getPbKey() <= 0L) {
				logCrashFormat("invalid sw %s", sw);
			}
		}

		if (sw != null) {
			// Key 0 is the editable copy made by ensurePbForEdit; a saved snapshot is restored
			// first, otherwise a pb that still records a parent key is restored in place.
			if (0L == sw.getPbKey()) {
				if (null != sw.pendingPb) {
					sw.restorePendingPb();
				}
				else if (sw.getPb().getParentPbKey() != 0L) {
					sw.getPb().restorePb_();
				}
			}
		}
	}

	/**
	 * @param curSt
	 * @return true for the active states
	 */
	public static boolean isActiveState(final int curSt) {
		// Same predicate as isActive: 38 and above except 50, so 38 gives true and 50 gives false;
		// the CodeChecks call is only cross-checked against it.
		final boolean comp = CodeChecks.isSpecialSetTwo(curSt);
		assertWithMessage(comp == (curSt >= 38 && curSt != 50), "different??");
		return curSt >= 38 && curSt != 50;
	}

	/**
	 * @param sw
	 * @return a new wrapper sharing the same pb
	 */
	public SessionWrapper duplicate(final SessionWrapper sw) {
		// Uses only the argument, not the receiver; the new wrapper receives the same SessionModel
		// object rather than a copy of it.
		final SessionModel pb = sw.getPb();
		return new SessionWrapper(pb);
	}

	public void saveIfDirty(final boolean forceDue) {
		// States 24 and 34 are never saved from here, whatever the dirty flag says.
		if (state != 24 && state != 34) {
			assertWithMessage(!isDirty() || state == 2 || state == 3 || state == 12 || state == 14 || state == 16 || state == 22 || state == 30 || state == 31 || state == 41 || state >= 38 || state >= 40, "dirty: %s .. ah, so this was the reason I needed the save from setState...", this.toString());

			if (isDirty()) {
				// When getThreadKind reports 1 the save runs on BackgroundHandler, and dirtiness
				// is checked again inside the runnable because another save may have cleared it
				// meanwhile.
				if (SessionUtil.getThreadKind() == 1) {
					final SessionWrapper session = this;
					BackgroundHandler.post(new Runnable() {

						@Override
						public void run() {
							if (isDirty()) {
								SessionDatabase.getInstance().saveSession(session, forceDue);
							}
						}
					});
				}
				else {
					if (isDirty()) {
						SessionDatabase.getInstance().saveSession(this, forceDue);
					}
				}
			}
		}
	}

	/**
	 * @return the remaining session time
	 */
	public long getActiveTime() {
		final long retval;
		// State 38 counts as stopwatch and also as auto, but this first branch wins, so it gets
		// the time to due; 49, 52 or a stopped session fall to getDefaultDue, which is 0 in this
		// class.
		if (this.isRepeatingState() || isStopwatchState()) {
			retval = this.getTimeToDue();
		}
		else if (isAutoState()) {
			logCrashFormat("should be handled by overriding methods");
			retval = this.getDefaultDue();
		}
		else {
			retval = this.getInterval();
		}
		return retval;
	}

	public long getTimerId() {
		return timerId;
	}

	public void setTimerId(final long sid) {
		this.timerId  = sid;
	}

	/**
	 * Creates a copy of this session.
	 * @return
	 */
	public SessionWrapper spawnCopy() {
		// States 31 and 41 are the states the spawn methods give their copies, so copies are not
		// meant to be spawned again from here.
		assertWithMessage(31 != getState(), "%s", this);
		assertWithMessage(41 != getState(), "%s", this);

		// The copy shares this wrapper's pb and records this sessionId as its timerId; only a
		// paused source (36 or 50) passes on its state, change time and cycle.
		final SessionWrapper sw = duplicate(this);
		sw.setTimerId(sessionId);
		sw.clickTs = clickTs;

		if (isPausedState()) {
			sw.state = state;
			sw.changeTs = changeTs;
			sw.cycleNumber = cycleNumber;
		}

		if (isActive()) {
			logCrashFormat("when?");

			sw.setMidDue(midDue);
			sw.dueTime = dueTime;

			sw.cycleNumber = cycleNumber;
			sw.expiration = expiration;
			sw.startTime = startTime;
			sw.theoreticalStart = theoreticalStart;
		}
		else if (getSessionType().equals("st_interval")) {
			// The clickTs of 0 is replaced on this source wrapper, after the copy already received
			// the old value.
			if (clickTs == 0L || clickTs == -3L) {
				DebugUtils.Logger.error(SCN, "spawn: invalid clickTs? " + clickTs + " .. " + sw);
			}
			if (clickTs == 0L) {
				clickTs = System.currentTimeMillis();
			}
			// Copy's interval is the time from the click to due when that is over one second:
			// dueTime 100000 and clickTs 40000 give 60000; otherwise the full interval is copied.
			final long ourDue = this.dueTime - clickTs;
		    if (ourDue > 1000) {
		    	sw.interval = ourDue;
		    }
		    else {
		    	sw.interval = interval;
		    }

		}

		assertWithMessage(this.getPbKey() == pbKey, "bad spawn! \nbefore:%s\nafter:%s", this, sw);

		return sw;
	}

	public SessionWrapper spawnWithStart(long started) {
		assertWithMessage(31 != getState(), "%s", this);

		// Copy starts, is due and expires at the given time, with interval 0 and state 31; change
		// and creation times are set to the same instant.
		final SessionWrapper sw = duplicate(this);
		sw.setTimerId(sessionId);
		sw.setMidDue(started);
		sw.dueTime = started;
		sw.cycleNumber = cycleNumber;
		sw.expiration = started;
		sw.startTime = started;
		sw.theoreticalStart = started;
		sw.interval = 0;

		sw.state = 31;
		sw.changeTs = sw.startTime;
		sw.creationTs = sw.startTime;
		assertWithMessage(this.getPbKey() == pbKey, "bad spawn! \nbefore:%s\nafter:%s", this, sw);

		return sw;
	}

	public SessionWrapper spawnWithDue(final long due) {
		assertWithMessage(31 != getState(), "%s", this);
		assertWithMessage(41 != getState(), "%s", this);


		// Copy is put in state 41 with start and due at the given time; expiration and midDue are
		// not set and keep their initial value of 0.
		final SessionWrapper sw = duplicate(this);
		sw.setTimerId(sessionId);
		sw.dueTime = due;
		sw.cycleNumber = cycleNumber;
		sw.startTime = due;
		sw.theoreticalStart = due;

		sw.state = 41;
		sw.changeTs = due;
		sw.creationTs = due;
		assertWithMessage(this.getPbKey() == pbKey, "bad spawn! \nbefore:%s\nafter:%s", this, sw);

		return sw;
	}

	/**
	 * Updates the due time of the session
	 * @param due
	 */
	public void updateDue(final long due, final boolean forSpwan) {
		// Nothing happens when the due is unchanged, so the dirty flag and schedules stay as they
		// were.
		final long now = System.currentTimeMillis();
		if (dueTime != due) {
			setDirty(true);
			dueTime = due;
			// When spawning and the mid due is at or before the start (a midDue of 0 included),
			// schedules are rebuilt from SessionUtil.clampLong of midDue, startTime and now.
			if (forSpwan && getMidDue() <= startTime) {
				rebuildSchedules(SessionUtil.clampLong(getMidDue(), startTime, now), true);
			}
			else if (forSpwan && getPb().getMidEventCount() > 0) {
				// Otherwise no rebuild happens, so only the check remains that no mid event is
				// anchored to the start (anchor 1), whose time would depend on the start.
				for (PB.EventActionsPb eaBuilder : getPb().getMidEventList()) {
					assertWithMessage(1 != eaBuilder.getAnchor(), "there is a mid event from start not taken into account: %s", getPb().getMidEventList());
				}
			}
		}
	}

	public long getSnoozeDuration() {
		final long ret;
		final AlertOperation eocw = getPb().getEndOperation_UI();
		// Snooze length from the end operation's popup is used only when that popup shows and has
		// a positive length; anything else uses AppDefaults.snoozePeriodMs.
		if (eocw != null && eocw.shouldShowPopup(false) && eocw.getAlertPopup().getSnoozeDur() > 0) {
			ret = eocw.getAlertPopup().getSnoozeDur();
		}
		else {
			ret = AppDefaults.snoozePeriodMs;
		}
		return ret;
	}

	public long getEndEventOpId() {
		return getPb().getEndEventOpIdWFallback();
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(final long newInterval) {
		// Interval sessions must have a positive interval once the state is 30 or more, with
		// paused state 36 exempt.
		if ("st_interval".equals(getSessionType())) {
			assertWithMessage(newInterval > 0 || state < 30 || state == 36, "\u23b6%d @ \u24c8%s", newInterval, state);
		}
		setDirty(true);
		this.interval = newInterval;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 *
	 * @return -1 if N/A
	 */
	public int getProgressPercent() {
		int ret = -1;
		if (!isInactive()) {
			if ("st_interval".equals(getSessionType())) {
				// Percent is 100 minus remaining over interval: interval 60000 with 15000 left
				// gives 75; at or after due it is 100. Inactive sessions, other types and an
				// interval of 0 give -1.
				final long dueRemainingNow = dueTime - System.currentTimeMillis();
				if (interval > 0) {
					ret = (dueRemainingNow <= 0) ? 100 : (int) (100.0f - (dueRemainingNow * 100) / (1.0f * interval));
				}
			}
		}

		return ret;
	}

	public float getFractionElapsed() {
		float ret = 0;
		if (!isInactive()) {
			// Unlike the percentage this applies to every type and is not capped: interval 60000
			// and 30000 ms past due give (60000 + 30000) / 60000 = 1.5.
			final long dueRemainingNow = dueTime - System.currentTimeMillis();
			if (interval > 0) {
				ret = (dueRemainingNow <= 0) ? (interval - dueRemainingNow) / (1.0f * interval) : 1.0f - dueRemainingNow / (1.0f * interval);
			}
		}

		return ret;
	}

	/**
	 * Sets the state of a session loaded in the idle state.
	 *
	 * @param state
	 * @param currentTs
	 * @return true if the session was set to expire immediately
	 */
	public boolean requestState(final int state, final long currentTs) {
		// Only SessionTable may call this, and only while the wrapper is still in state 0, as
		// loaded from storage.
		assertCallerIn(new Class[] { SessionTable.class });
		assertWithMessage(this.state == 0, "%s", this.state);
		SessionUtil.checkThread(false);
		boolean ret = false;

		synchronized (SCN) {
			// States 31, 24 and below, and 36 are applied directly without marking dirty or
			// saving.
			if (state == 31) {
				setStateInternal(state, currentTs, false, false);
				ret = false;
			}
			else if (state <= 24) {
				setStateInternal(state, currentTs, false, false);
				ret = false;
			}
			else if (state == 36) {
				setStateInternal(state, currentTs, false, false);
				ret = false;
			}
			else
			{
				final long now = System.currentTimeMillis();
				// Due has already passed for a state other than 50 or 52; since this.state is 0
				// here, the second part of the condition always holds.
				if (dueTime < now && state != 50 && state != 52 && (CodeChecks.isInternalRange(state) || this.state == 0)) {
					assertWithMessage(this.state == 0, "ever not 00 here??%s", this.state);

					// Expiration less than one hour ahead, already expired included: state 38 is
					// kept, anything else becomes 24 with dirty and save, and the method reports
					// true.
					if (this.expiration < now + 3600000L) {
						assertWithMessage(24 != state, "am I wrong?");
						if (38 == state) {
							setStateInternal(38, currentTs, false, false);
						}
						else {
							setStateInternal(24, now, true, true);

						}
						ret = true;
					}
					else {
						assertWithMessage(getExpiration() >= getDueTime(), "\u222e%d expiration=\u2292%d before latest due=\u2290%d", getStartTime(), getExpiration(), getDueTime());
						assertWithMessage(!"b2b".equals(getRepetitionType2()) || getExpiration() > System.currentTimeMillis(), "auto repeat should keep state, unless finished. %s", this);

						// Session still has more than an hour: states other than 46, 47 and 49
						// become 34, saved only when the requested state was not already 34.
						if (46 != state && 47 != state && 49 != state) {
							setStateInternal(34, now, false, state != 34);
						}
						else {
							setStateInternal(state, currentTs, false, false);
						}

						// Only active sessions are cached after loading.
						if(isActive()) {
							SessionCache.cacheSession(this);
						}
						ret = false;
					}
				}
				else {
					setStateInternal(state, currentTs, false, false);
					if(isActive()) {
						SessionCache.cacheSession(this);
					}
					ret = false;
				}
			}
		}

		return ret;
	}

	public void startTimer(long requestCollisions, boolean forceStop) {
		// Must run once on a wrapper that has no id yet; setSessionId2 already caches for ids
		// other than -1, and the explicit call below caches even for -1.
		assertWithMessage(sessionId == -1L, "%d", sessionId);
		setSessionId2(requestCollisions);
		SessionCache.cacheSession(this);
	}


	public int getState() {
		return this.state;
	}

	/**
	 * asserts valid range
	 * @param state
	 * @param changeTs
	 * @param setDirty
	 * @param save
	 */
	public void setStateInternal(final int state, final long changeTs, final boolean setDirty, final boolean save) {
		// States above 16 except 50 rebuild schedules from the later of the change time and start,
		// but only when the pb is dirty; the other states drop the mid due. This runs before the
		// lock and even when the state does not change.
		if (state > 16 && state != 50) {
			if (isPbDirty()) {
				rebuildSchedules(Math.max(changeTs, startTime), true);
			}
		}
		else {
			setMidDue(0);
		}


		synchronized (SCN) {
			if (state != this.state) {
				// Entering 38 to 45 needs a due no more than one second older than the change
				// time; the check is skipped while a debugger is attached.
				if (state >= 38 && state < 46) {
					Log.w(SCN, "asserting: " + this.toString());
					if (!Debug.isDebuggerConnected()) {
						assertWithMessage(dueTime + 1000 > changeTs, "trying to activate an obsolete timer, or state set before due was set \u222e%d  to-\u24c8%s\n%s", sessionId, state, this.toString());
					}
				}

				int oldState = this.state;
				this.state = state;
				this.changeTs = changeTs;
				if (setDirty) {
					setDirty(true);
				}

				// Cache is told the old and new state before any save, so it sees the change even
				// when nothing is persisted.
				SessionCache.updateCacheOnStateChange(this, oldState, state, setDirty);

				assertWithMessage(oldState == 0 || isDirty(), "not coming from db and not dirty: %s", this);
				if (save && isDirty()) {

					// Before saving, interval types (and any type outside the listed five) need a
					// positive interval, except in state 31.
					if (!getSessionType().equals("st_stopwatch") && !getSessionType().equals("st_to_time") && !getSessionType().equals("st_from_time") && !getSessionType().equals("st_yearly") && getState() != 31) {
						assertWithMessage(getInterval() > 0, "was about to save illegal PBKEY_INTERVAL %d :: %s", getInterval(), this.toString());
					}

					saveIfDirty(false);

				}
				// States 40 to 49 clear the stopped flag, which isAutoState otherwise reports as
				// auto.
				if (this.state >= 40) {
					assertWithMessage(this.state < 50, "didn't consider PBKEY_STOPWATCH when writing this");
					this.stopped = false;
				}
			}
		}


	}

	public long getStartTime2() {
		return startTime;
	}

	public long getExpiration() {
		return expiration;
	}

	public long getDueTime() {
		return dueTime;
	}

	public long getTheoreticalStart() {
		return theoreticalStart;
	}

	public long getStartTimeValue() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		setDirty(true);
		this.startTime = startTime;
	}

	public void setTheoreticalStart(long theoreticalStart) {
		setDirty(true);
		this.theoreticalStart = theoreticalStart;
	}

	public void setExpiration(long expiration) {
		setDirty(true);
		this.expiration = expiration;
	}

	public boolean isRepeatingState() {
		// Strictly between 38 and 49, so 39 to 48.
		return state > 38 && state < 49;
	}

	public boolean isAutoState() {
		// A stopped session counts as auto in any state.
		return stopped || 52 == state || 49 == state || 38 == state;
	}

	public boolean isInactive() {
		return !isActive();
	}

	public boolean isActive() {
		return state >= 38 && state != 50;
	}

	public boolean canEdit() {
		assertCondition(!"st_stopwatch".equals(getSessionType()));
		// Stopwatch sessions must not reach this; otherwise editing is allowed up to state 24, or
		// while paused in 36 when the pb allows it.
		return state <= 24 || (state == 36 && getPb().getPbOrBuilder().getAllowEditWhilePaused());
	}

	public long getMidDueIfFuture() {
		final long ts = System.currentTimeMillis();
		// Mid due is reported only while still ahead of now; a past or unset one gives 0.
		return  getMidDue() < ts ? 0 : getMidDue();
	}

	/**
	 *
	 * @param timeNow
	 * @param setValue - true to skip the validity checks of the scheduled events
	 * @return the mid due
	 */
	public long rebuildSchedules(final long timeNow, boolean setValue) {
		final long retval;

		// timeNow is the reference for which events count as future, while realNow, the wall
		// clock, decides forget windows and the final sanity logs.
		final long realNow = System.currentTimeMillis();
		// Both sets and the mid due are cleared first, so every call replaces the whole schedule
		// rather than adding to it.
		setMidDue(0);
		futureActionables.clear();

		pendingActionables.clear();

		if (!setValue) {
			assertWithMessage(isActive(), "%s", this);
		}
		// A start time is required because the anchor computations add offsets to it.
		assertWithMessage(startTime > 0, "%s", this);
		if (dueTime != 0) {
			assertWithMessage(dueTime > 0, "%s", this);
		}

		if (getPb().hasStartEvent()) {
			final PB.EventActionsPb ea = getPb().getStartEvent();

			final SessionEvent se = new SessionEvent();
			final long due = se.updateAndGetDue(this, ea, timeNow);
			// Start event is added to pending even when it is also future, so its visuals count
			// from the start.
			if (due >= timeNow) {
				futureActionables.add(se);
				if (!setValue) {
					se.isValid();
				}
			}

			addPending(se);

			assertWithMessage(ea.getChildEventsCount() == 0, "child events are only for mid and end events");
		}

		if (getPb().getMidEventCount() > 0) {
			for (PB.EventActionsPb smb : getPb().getMidEventList()) {
				final SessionEvent se = new SessionEvent();
				final long due = se.updateAndGetDue(this, smb, timeNow);

				final long forgetTime = se.getOperation().getTimeToForget();
				// Mid event stays future only if not before timeNow and, when it has a forget
				// time, still within it: due 10000 with forget 5000 and real now 16000 gives
				// 15000, so it goes to pending.
				if (due >= timeNow && (forgetTime == 0 || forgetTime + due > realNow)) {
					futureActionables.add(se);
					if (!setValue) {
						assertWithMessage(se.isValid(), "%s  .. %s", se.toString(), this);
					}

					if (smb.getChildEventsCount() > 0) {
						for (PB.EventActionsPb sme : smb.getChildEventsList()) {
							assertWithMessage(sme.getAnchor() == 7, "illegal anchor");
							assertWithMessage(sme.getChildEventsCount() == 0, "no grandchildren supported");
							assertWithMessage(!sme.hasDateTimeAnchor(), "only delta in millis is allowed");

							// Child time is the parent's due plus its delta: parent due 100000 and
							// delta -5000 give 95000. Children are built only for future parents.
							final long goalDue = sme.getDeltaFromAnchor() + due;
							if (goalDue >= timeNow) {
								final SessionEvent child = new SessionEvent();
								child.update(this, sme, goalDue);
								futureActionables.add(child);
								if (!setValue) {
									assertWithMessage(child.isValid(), "%s  .. %s", child.toString(), this);
								}
							}
							else {
								final SessionEvent child = new SessionEvent();
								child.update(this, sme, goalDue);
								addPending(child);
							}
						}
					}
				}
				else {
					addPending(se);
				}
			}
		}

		if (getPb().hasEndEvent()) {
			final PB.EventActionsPb smb = getPb().getEndEventPb();

			final SessionEvent se = new SessionEvent();
			final long due = se.updateAndGetDue(this, smb, timeNow);

			// End-event children whose time is already past are not added to either set, unlike
			// the children of mid events.
			if (due >= timeNow) {
				futureActionables.add(se);
				if (!setValue) {
					assertWithMessage(se.isValid(), "%s", this);
				}

				if (smb.getChildEventsCount() > 0) {
					for (PB.EventActionsPb sme : smb.getChildEventsList()) {
						assertWithMessage(sme.getAnchor() == 7, "illegal anchor");
						assertWithMessage(sme.getChildEventsCount() == 0, "no grandchildren supported");
						assertWithMessage(!sme.hasDateTimeAnchor(), "only delta in millis is allowed");

						final long goalDue = sme.getDeltaFromAnchor() + due;
						if (goalDue >= timeNow) {
							final SessionEvent child = new SessionEvent();
							child.update(this, sme, goalDue);
							futureActionables.add(child);
							if (!setValue) {
								assertWithMessage(child.isValid(), "%s  .. %s", child.toString(), this);
							}
						}
					}
				}
			}
			else {
				addPending(se);
			}
		}

		// Nothing future gives mid due and result 0; otherwise the first future event becomes the
		// mid due and the result is the effective due.
		if (futureActionables.isEmpty()) {
			setMidDue(0);
			retval = 0;
		}
		else {
			setMidDue(futureActionables.first().getDueTime());

			final long dueInLegacy = getEffectiveDue();

			assertWithMessage(dueInLegacy >= startTime, "%s < %s", dueInLegacy, this.toString());

			// Mid due earlier than the session due is only logged when it is not in the past or
			// not before the change time.
			if (dueInLegacy < dueTime) {
				if (dueInLegacy >= realNow) {
					logCrashFormat("mid due in the past.. " + this, "Assertion error disabled");
				}
				if (dueInLegacy >= changeTs) {
					logCrashFormat("mid due before change ts.. " + this, "Assertion error disabled");
				}
			}
			retval = dueInLegacy;
		}

		return retval;
	}

	protected void addPending(SessionEvent se) {
		// Contains check keeps an event already present in the set from being added again.
		if (!pendingActionables.contains(se)) {
			pendingActionables.add(se);
		}
	}

	/**
	 * get remaining millis until the next (mid) due. 0 if inactive.
	 */
	public long getRemainingMillis(boolean isStopwatch) {
		long remaining;
		// Inactive sessions report 0; active ones report effective due minus now, negative once it
		// has passed.
		if (isInactive()) {
			remaining = 0;
		}
		else {
			final long now = System.currentTimeMillis();
			remaining = getEffectiveDue() - now;
		}
		return remaining;
	}

	/**
	 * Get session time to due; negative if due in the past
	 */
	public long getTimeToDue() {
		// Uses the session due, not the mid due; getTimeToMid uses the effective due instead.
		long ret = dueTime - System.currentTimeMillis();
		return ret;
	}

	/**
	 * Get session time to the next (mid) due; negative if due in the past
	 */
	public long getTimeToMid() {
		long ret = getEffectiveDue() - System.currentTimeMillis();
		return ret;
	}

	public long getChangeTs() {
		return changeTs;
	}



	public boolean hasNoInterval() {
		// Interval sessions under one second count as having no interval.
		return "st_interval".equals(getSessionType()) && interval < 1000L;
	}

	public int getElapsedRepeats() {
		assertWithMessage(interval > 0, "%s", this);
		assertWithMessage(theoreticalStart > 0, "%s", this);

		// Repeats count whole intervals from the theoretical start up to the earlier of now and
		// expiration: start 1000, now 251000 and interval 60000 give 250000 / 60000 = 4.
		final long usedInstant = System.currentTimeMillis();
		final long repeatsRemaining = (expiration < usedInstant ? expiration : usedInstant) - theoreticalStart;
		int culeye =  (int) (repeatsRemaining / interval);

		return culeye;
	}

	public String getLabel() {
		return getPb().getLabel();
	}
	public int getColor2() {
		// Sessions without an icon use a fixed color instead of the pb color.
		return getPb().hasSessionIcon() ? getColor() : -14540254;
	}
	public int getAccentColor() {		return  0xFFFFFF00;	}
	public String getDisplayLabel() {
		// Sessions without a label show the countdown-complete string.
		return getPb().hasLabel() ? getPb().getLabel() : ResStrings.getString(R.string.countdown_complete);
	}

	public boolean hasLabel2() {
		return getPb().hasLabel();
	}

	public CharSequence buildInfoHtml() {
		final StringBuilder sb = DebugUtils.obtainBuilder();
		// States 2, 3 and 4 produce empty text; other states build HTML by session type.
		if (getState() != 2 && getState() != 3 && getState() != 4) {
			switch (getSessionType()) {

				case "st_interval":
					appendStartInfo(sb);

					sb.append("<b>"); sb.append(ResStrings.getString(R.string.interval)); sb.append(":</b> &nbsp;&nbsp;"); sb.append(DebugUtils.leftMarker); TimeFormatter.appendCountdown(sb, interval, false); sb.append(DebugUtils.rightMarker); sb.append(" <br/>");
					appendEarlyWarnings(sb);
					break;
				case "st_from_time":
				case "st_yearly":
					appendStartInfo(sb);
					appendEarlyWarnings(sb);
					break;
				case "st_to_time":
					// Early warnings are shown only when the mid due differs from the due itself.
					if (dueTime != getMidDue()) {
						appendEarlyWarnings(sb);
					}
					sb.append("<b>"); sb.append(ResStrings.getString(R.string.due)); sb.append(":</b><br/>&nbsp;&nbsp;"); sb.append(DebugUtils.rightArrowChar); sb.append(TimeFormatter.formatRelativeDay(dueTime)); sb.append("<br/><br/>");
					break;
				case "st_stopwatch":
					appendStartInfo(sb);
					appendEarlyWarnings(sb);
					break;
				default:
					logCrashFormat("%s", this);
					break;
			}
		}
		// The pooled builder is released after Html.fromHtml has copied its content.
		final Spanned spanned = Html.fromHtml(sb.toString());
		DebugUtils.releaseBuilder(sb);
		return spanned;
	}

	private void appendEarlyWarnings(StringBuilder sb) {
		// Variable holds the absolute mid due, not a remaining time; the section is skipped while
		// it is 0.
		final long timeToMid = getMidDue();
		if (timeToMid > 0) {
			sb.append("<b>"); sb.append(ResStrings.getString(R.string.early_warnings)); sb.append(":</b><br/>&nbsp;&nbsp;"); sb.append(DebugUtils.circleChar); sb.append(TimeFormatter.formatRelativeDay(timeToMid)); sb.append("<br/><br/>");
		}
	}

	private void appendStartInfo(StringBuilder sbForStart) {
		sbForStart.append("<b>");
		// Opens a bold tag that the shared line at the end closes; when the cycle start differs
		// from the first start both are printed, otherwise blank lines and the started-at label
		// come first.
		if (theoreticalStart != startTime) {
			sbForStart.append(ResStrings.getString(R.string.first_start)); sbForStart.append(":</b> &nbsp;&nbsp;"); sbForStart.append(TimeFormatter.formatRelativeDay(theoreticalStart));  sbForStart.append(" <br/>");
			sbForStart.append(ResStrings.getString(R.string.cycle_start));
		}
		else {
			sbForStart.append("<br/><br/>");
			sbForStart.append(ResStrings.getString(R.string.started_at));
		}
		sbForStart.append(":</b> &nbsp;&nbsp;"); sbForStart.append(TimeFormatter.formatRelativeDay(startTime));  sbForStart.append(" <br/>");
	}

	public String describeDebug(final String siglum, final int relFlag) {

		final long nwtimeOffset = System.currentTimeMillis();
		final long nwtime;
		// relFlag picks the reference time subtracted from each printed time: 0 none, 1 start, 2
		// due, 3 now; other values also print absolute times. toString uses 2, so its times are
		// relative to due.
		if (relFlag == 0) nwtime = 0;
		else if (relFlag == 1) nwtime = startTime;
		else if (relFlag == 2) nwtime = dueTime;
		else if (relFlag == 3) nwtime = nwtimeOffset;
		else {
			nwtime = 0;
		}

		final StringBuilder sb = DebugUtils.obtainBuilder();
		sb.append(siglum);
		sb.append("\u222e"); sb.append(getStartTime());

		sb.append("/\u222e\u209a").append(timerId);
		if (pbWrapper != null) {
			if (pbWrapper.isEditable()) {
				sb.append(" [B\u2692]\u26b7");
			}
			else {
				sb.append(" [\u2302]\u26b7");
			}
			sb.append(pbKey);

			if (pbWrapper.getPbKey() != pbKey) {
				sb.append("!=\u26b7").append(pbWrapper.getPbKey());
			}

			sb.append("/\u26b7\u209a").append(pbWrapper.getParentPbKey());
		}
		else {
			sb.append(" \u26b7").append(pbKey);
			sb.append("/-null_cached_pb-");
		}

		sb.append(" #"); sb.append(hashCode());
		sb.append(" \u24c8S"); sb.append(getState());

		// A dirty wrapper shows a marker; a clean one shows the age of its last tick, or a marker
		// when there has been none.
		if (dirty) {
			sb.append(" (\u26c3*) ");
		}
		else {
			if (lastTickTs == 0) {
				sb.append("(\u26c0) ");
			}
			else {
				sb.append(" ("); sb.append(nwtimeOffset - lastTickTs); sb.append("\u26c0) ");
			}
		}

		// Full timeline is printed only for states accepted by CodeChecks.isNotTwoToFour; state 2
		// prints its click time instead.
		if (CodeChecks.isNotTwoToFour(state)) {
			sb.append(" \u2291"); if (nwtime != 0) sb.append("\u2693" ); if (theoreticalStart != startTime) { sb.append(theoreticalStart - nwtime); sb.append(" \u2260 "); }

			sb.append("\u228f"); if (startTime == 0) { sb.append("\u29b0"); } else { if (nwtime != 0) sb.append("\u2693"); sb.append(startTime - nwtime); }

			// Spans above 23000000000000 ms, and due or expiration values equal to 33000000000000,
			// print a marker symbol instead of a number.
			sb.append(" \u291c"); sb.append(dueTime - startTime > 23000000000000L ? "\u221e" : (Object) (dueTime - startTime));  sb.append("\u2192 ");
			if (dueTime == 0) sb.append("\u29b0"); else { if (dueTime == 33000000000000L) sb.append("\u221e"); else { if (nwtime != 0) sb.append("\u2693"); sb.append(dueTime - nwtime); } }

			sb.append("\u2290");
			if (dueTime == expiration) sb.append("\u2292");
			else {
				sb.append(" \u2260");
				if (expiration == 0) sb.append("\u2768\u29b0\u2769");
				else if (expiration == 33000000000000L) sb.append("\u2768\u221e\u2769");
				else { if (nwtime != 0) sb.append("\u2693"); sb.append(expiration - nwtime); }
				sb.append("\u2292");
			}

			sb.append(" \u2609"); if (nwtime != 0) sb.append("\u2693"); sb.append(midDue == 0 ? "N/A" : (Object) (midDue - nwtime));

			sb.append(" \u23b6"); sb.append(interval); sb.append(" "); sb.append(DebugUtils.resetChar); sb.append(cycleNumber);
		}
		else if (getState() == 2) {
			sb.append("ClickTs:\u261e"); if (nwtime != 0) sb.append("\u2693"); sb.append(clickTs - nwtime);
		}


		sb.append(" 0?");
		sb.append(interval < 1000L);

		if (pbWrapper != null) {
			pbWrapper.appendDebug(sb);
			assertWithMessage(!pbWrapper.getSessionType().equals("st_stopwatch"), "%s", pbWrapper.getSessionType());
		}
		else {
			sb.append(" -null pb- ");
		}

		assertWithMessage(!(this instanceof StopwatchSession2), "not supposed to be PBKEY_STOPWATCH instance: %s", sb);
		sb.append(" [a\u2693"); sb.append(nwtime); sb.append(" = ");
		if (debugClock == null) {
			debugClock = new org.joda.time.MutableDateTime();
		}
		// Clock is kept from earlier calls, so the reference time is added on top of its current
		// value before printing.
		debugClock.add(nwtime);
		sb.append(debugClock.toString());
		sb.append("]");


		String description = sb.toString();

		DebugUtils.releaseBuilder(sb);
		return description;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * @return true if the session is active and repeats automatically.
	 */
	public boolean hasActiveRepeat() {
		boolean ret = false;
		final long now = System.currentTimeMillis();
		// True only for an active, unexpired session outside state 31 whose repetition type is not
		// tap.
		if (expiration >= now && getState() != 31 && !isInactive() && getPb().hasRepetition() && !getPb().getRepetition().getRepetitionType().equals("tap")) {
			assertWithMessage(getState() == 46 || getState() == 47 || (expiration == 33000000000000L && getPb().hasDateTimePartialStartOrICal()), "%s", this);
			ret = true;
		}
		return ret;
	}

	public boolean isDirty() {
		// Dirty when either the wrapper fields or its pb model changed.
		return dirty || getPb().isDirty();
	}

	/**
	 * @param es - input event (anchor and delta)
	 * @param startNow reference time for anchors relative to now
	 * @return the absolute time of the event
	 */
	public long computeAnchorTime(PB.EventActionsPbOrBuilder es, long startNow) {
		assertCondition(null != es);
		long time = 0;
		if (es == null) {
			time = 0;
		}
		else {
			// Dispatch on the anchor kind; unknown anchors leave the time at 0.
			switch (es.getAnchor()) {
				case 1:
					// Anchor 1 is start plus delta: start 50000 and delta 10000 give 60000.
					time = startTime + es.getDeltaFromAnchor();
					break;
				case 5:
					// delta is a percentage of the interval
					assertWithMessage(getSessionType().equals("st_interval"), "%s", this.getSessionType());
					// The delta is a percentage of the interval. For example, an interval of 60000
					// with a delta of 25 gives startTime + 15000. The product is cast to long.
					time = startTime + (long) (interval * (es.getDeltaFromAnchor() * 0.01f));
					break;
				case 6:
					// Anchor 6 counts from the reference time the caller passes, not from the
					// session start.
					time = es.getDeltaFromAnchor() + startNow;
					break;
				case 7:
					// Anchor 7 is handled by rebuildSchedules, which adds the child's delta to its
					// parent's due, so here it stays 0.
					logCrashFormat("should have been calculated in calcMidScheds");
					break;
				case 8: {
					// Anchor 8 resolves a calendar anchor from the later of start and the
					// reference time; for anchors without a year the legacy conversion is checked
					// against it, and the delta is expected to be 0.
					final long used = Math.max(startTime, startNow);
					final long anchorMillis = RecurrenceUtils.toDateTime(used, es.getDateTimeAnchor(), true).getMillis();
					time = es.getDeltaFromAnchor() + anchorMillis;

					if (!es.getDateTimeAnchor().hasYear()) {
						final DateTime refTs = RecurrenceUtils.toDateTimeLegacy(used, es.getDateTimeAnchor());
						final long startTs = SessionDatabase.getInstance().getMaxId();
						assertWithMessage(refTs.getMillis() == used, "Oh no, the two algorithms are not the same!!! %s != %s .. db says:%s", refTs, used, TimeFormatter.formatBracketedDuration(startTs));
					}

					assertWithMessage(es.getDeltaFromAnchor() == 0, "%d", es.getDeltaFromAnchor());
					break;
				}
				case 9:
					// Anchor 9 counts back from the due: due 100000 and delta -10000 give 90000,
					// and positive deltas are rejected.
					assertWithMessage(es.getDeltaFromAnchor() <= 0, "%s", es);
					final long dueTime1 = getDueTime();
					time = dueTime1 + es.getDeltaFromAnchor();
					break;
				default:
					break;

			}
		}
		return time;
	}
	public void maybeAdvance(final int st, long currentTs) {
		if (st == 24) {
			final long now = System.currentTimeMillis();
			assertWithMessage(getExpiration() < currentTs, "%s >= %s", this, now);
		}

		// State only moves downward: a target at or above the current state is ignored, so calling
		// this again with the same target does nothing.
		if (st < this.state) {
			if (st == 30 && this.state == 46) {
				assertWithMessage(getExpiration() < System.currentTimeMillis(), "%s", this);
			}

			if (isSnoozing()) {
				assertWithMessage(31 == this.state || 41 == this.state, "%s", this.state);
			}

			// Change is marked dirty and saved; moving to 38 posts message 261 after 200 ms, any
			// other target posts 247 after 1000 ms.
			setStateInternal(st, currentTs, true, true);
			if (st == 38) {
				SessionUtil.sendSessionMessage(261, Long.valueOf(this.getPbKey()), 200L);
			}
			else {
				SessionUtil.sendSessionMessage(247, Long.valueOf(this.getPbKey()), 1000L);
			}
		}
	}

	public boolean isSnoozing() {
		// Snoozing needs a snoozable pb, a source timer id and state 31 or 41.
		return isSnoozable2() && timerId != -1L && (31 == state || 41 == state);
	}

	/**
	 * @param currentTs
	 */
	public void handleTick(long currentTs) {
		// More than 5000 ms past expiration ends the session (24): expiration 100000 with a tick
		// at 106000 goes to 24.
		if (expiration < currentTs - 5000) {
			maybeAdvance(24, currentTs);
		}
		else {
			final int stateCode = getPb().getActiveStateByRepeatType();
			// Sessions that do not repeat (active state other than 46 or 47) drop to 38 once
			// expired: a tick at 103000 in the same example does this and stops here.
			if (47 != stateCode && 46 != stateCode) {
				if (expiration < currentTs) {
					maybeAdvance(38, currentTs);
					return;
				}
			}
			else {
				// Repeating sessions let the pb advance their times for the new cycle, and visuals
				// are rebuilt from the new schedule.
				getPb().updateSessionVarsOnRepeat(this, currentTs);
				resetVisuals();
			}

			assertWithMessage(startTime <= currentTs, "started in the future: %d, now=%d", dueTime, currentTs);
			assertWithMessage(dueTime >= currentTs, "due in the past: %d  == now-%dms", dueTime, currentTs - dueTime);

			// Cycle due beyond expiration means no further cycle fits, so the session ends.
			if (dueTime > expiration) {
				maybeAdvance(24, currentTs);
			}
		}
	}

	public boolean isIntervalType() {
		return getPb().getSessionType().equals("st_interval");
	}

	/**
	 * Counting up from a time.
	 */
	public boolean isTimeSince() {
		return "st_from_time".equals(getSessionType());
	}

	public boolean isCountdown() {
		// Every type other than st_from_time counts as a countdown, st_stopwatch included.
		return !isTimeSince();
	}

	/**
	 * True once the session is being removed.
	 */
	public boolean isDisposed() {
		return removing;
	}

	/**
	 * Milliseconds since the last tick, as describeDebug shows it; 0 before the first tick.
	 */
	public long getTimeOffset() {
		return lastTickTs == 0 ? 0 : System.currentTimeMillis() - lastTickTs;
	}

	public boolean hasRepetition2() {
		return getPb().hasRepetition();
	}

	public PB.SessionRepetition getRepetition2() {
		// Reads the model field directly, so unlike getPb it does not reload a missing or
		// mismatched model.
		return pbWrapper.getRepetitionOrNull();
	}

	public void setSessionId2(long sesId) {
		this.sessionId = sesId;
		// -1 is the "no id" value and is never cached; reset uses it.
		if (sesId != -1L) {
			SessionCache.cacheSession(this);
		}
	}
	/**
	 * delegated
	 */
	@Override
	public int getCode() {
		return getPb().getListItemType();
	}

	@Override
	public long getStartTime() {
		// Returns the session id; sameSession and describeDebug both read it through this method.
		return sessionId;
	}

	@Override
	public long getPbKey() {
		return pbKey;
	}
	@Override
	public String getTitle() {
		return getPb().getCategory();
	}
	/**
	 * delegated to pb
	 */
	@Override
	public int getColor() {
		int ret;
		// Style override's repeat count replaces the pb color while an override is set.
		if (styleOverride != null) {
			ret = styleOverride.getRepeatCount();
		}
		else {
			ret = getPb().getSessionColor();
		}
		return ret;
	}

	public int getEventColorOrDefault() {
		// Default color applies when no event color has been merged.
		return eventVisuals != null && eventVisuals.hasEventColor() ? eventVisuals.getEventColor() : 0xff333333;
	}

	public String getThemeAlt() {
		return getPb().getThemeAltOrDefault();
	}
	@Override
	public ThemeWrapper getTheme() {
		ThemeWrapper ret = null;

		ret = getPb().getThemeWrapper();

		return ret;
	}
	@Override
	public int getIconRes() {
		// Returns the state code, not a resource id.
		return state;
	}

	public boolean isVisibleOnScreen() {
		// Bit 2 of the merged screen state decides visibility; no merged visuals count as visible.
		return null == eventVisuals || (eventVisuals.getScreenState() & 2) == 2;
	}

	private void setPbKey(long pbKey) {
		this.pbKey = pbKey;
	}

	@Override
	public void onSessionUpdate(long pbKey, PB.SessionPb pb, SessionModel pbWrapper) {
		// Key is stored before anything else, so later getPb calls compare against the new key.
		setPbKey(pbKey);
		if (pbWrapper != null) {
			this.pbWrapper = pbWrapper;
			if (this instanceof StopwatchSession2) {
				assertWithMessage(pbWrapper.getSessionType().equals("st_stopwatch"), "%s", this.pbWrapper);
			}
			pbWrapper.loadThemeIfNotLoaded(null);

			// Models with key 0 are editable copies and are not put in the pb cache.
			if (pbWrapper.getPbKey() != 0L) {
				SessionCache.cachePb(pbKey, pb);
			}
		}
		if (this.getPbKey() != pbKey) {
			setDirty(true);
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void onTimeout(long reqId) {
		// Timeouts are logged only; the wrapper keeps whatever pb it had.
		logCrashFormat("%d", reqId);
	}

	@Override
	public int getPriority() {
		return 0;
	}


	public void setLabel(String newLabel, final boolean andSave, final int tiredness) {
		// Nothing is edited when the label is unchanged; an empty label is stored as null.
		if (!getPb().getLabel().equals(newLabel)) {
			if (newLabel == null || "".equals(newLabel)) {
				newLabel = null;
			}
			// Style override with no positive duration gets the label stored with a fixed prefix.
			if (styleOverride != null && styleOverride.getDuration() <= 0) {
				// getEditablePb switches this wrapper to an editable copy with key 0 before the
				// label changes.
				getEditablePb().setLabel("Zz.. " + newLabel);
			}
			else {
				assertWithMessage(!getLabel().equals(newLabel), "same label (%s)", getLabel());
				getEditablePb().setLabel(newLabel);
			}
		}

		if (andSave) {
			// Saving happens only for active sessions with pending changes.
			if (isDirty() && isActive()) {
				SessionUtil.saveSession(CdApplication.appContext, this, tiredness, false);
			}
		}
	}

	public boolean isPbDirty() {
		return getPb().isDirty();
	}

	public boolean hasExpiration() {
		return expiration > 0;
	}

	public void setPbSaved(boolean pbSaved) {
		this.pbSaved = pbSaved;
	}

	/**
	 * Sets the session type on an editable copy of the pb.
	 */
	public void onSessionUpdate(String sessionType) {
		getEditablePb().setSessionType(sessionType);
	}

	public CharSequence getSnoozeText() {
		long snoozeMillis = getSnoozeDuration();
		return TimeFormatter.formatDayHourMinuteSecond(snoozeMillis, false);
	}

	public String getSnoozeToast() {
		long snoozeMillis = getSnoozeDuration();
		StringBuilder sb = DebugUtils.obtainBuilder();
		TimeFormatter.appendCountdown(sb, snoozeMillis, true);

		String toast = ResStrings.getFormattedString(R.string.toast_snoozing, sb);

		DebugUtils.releaseBuilder(sb);
		return toast;
	}

	public void setStyleOverride(Session styleOverride) {
		this.styleOverride = styleOverride;
	}

	public void setPbWrapper(SessionModel pbWrapper) {
		// Key change marks the wrapper dirty; the key always follows the new model.
		if (getPb() != null && pbKey != pbWrapper.getPbKey()) {
			setDirty(true);
		}
		setPbKey(pbWrapper.getPbKey());
		this.pbWrapper = pbWrapper;
		assertNotNull(this.pbWrapper );
		if (this instanceof StopwatchSession2) {
			assertWithMessage(this.pbWrapper.getSessionType().equals("st_stopwatch"), "%s", this.pbWrapper);
		}
	}

	public SessionModel getEditablePb() {
		ensurePbForEdit();
		assertWithMessage(getPb().isEditable(), "%s", getPb());
		return getPb();
	}

	public SessionModel getPb() {
		SessionModel pb = pbWrapper;
		long pbKey = this.pbKey;
		// Model is kept when keys match or either key is 0 (an editable copy); otherwise it is
		// reloaded by pbKey. pbKey 7 with model key 0 or 7 keeps it, model key 9 reloads key 7,
		// and a null model loads the current key.
		if (pb == null || 0L != pbKey && 0L != pb.getPbKey()) {
			if (pb != null && pb.getPbKey() == pbKey) {
				assertWithMessage(pb != null, "null pb! mSid=%d pbKey=\u26b7%d", sessionId, pbKey);
			}
			else {
				logCrashFormat("pbw not in memory: \u26b7%s", pbKey);
				final PB.SessionPb loadedPb = SessionCache.loadPb(pbKey, null);
				assertWithMessage(null != loadedPb, "cache_missing \u26b7%s .. %s", pbKey, this.toString());
				pb = SessionModel.createPbWInstance_(pbKey, 0L, loadedPb);
				pbWrapper = pb;
				if (this instanceof StopwatchSession2) {
					assertWithMessage(pbWrapper.getSessionType().equals("st_stopwatch"), "%s", this.pbWrapper);
				}
			}
		}

		return pb;
	}

	/**
	 * Restores the pb that was pushed while editing, or the original pb if there is none.
	 */
	public void restorePendingPb() {
		// Key is read before getPb, so the checks below see the value from before any reload.
		long pbKey = this.pbKey;
		final SessionModel pb = getPb();
		if (null != pendingPb) {
			assertNotNull(pendingPb);
			// Snapshot content is written into the current model in place, so anything else
			// holding this model sees it.
			pbWrapper.replaceWithPb(pendingPb);

			assertWithMessage(pbKey == 0L,  "%s != Zm.PBKEY_ZERO", pbKey);
			assertWithMessage(pb.getPbKey() == 0L, "%s", pb);
			assertWithMessage(pb.getParentPbKey() != 0L,  "%s", pb);

			// Non-editable result takes its parent key, and both wrapper and model get it; that
			// key must already be in the pb cache.
			if (!pb.isEditable()) {
				setPbKey(pb.getParentPbKey());
				if (pbKey == 0L) pbKey = this.pbKey;
				pb.setPbKey_NoSideEffects(pbKey, 0L);
				assertWithMessage(SessionCache.hasPb(pbKey), "need to cahce: %s", pbKey);
			}
		}
		else {
			assertNotNull(getPb().getPbOrBuilder());
			// Without a snapshot the model restores its own original pb, and both keys must be
			// nonzero afterwards.
			pb.restorePb_();

			assertWithMessage(pbKey != 0L,  "%s == Zm.PBKEY_ZERO", pbKey);
			assertWithMessage(this.pbKey != 0L,  "%s == Zm.PBKEY_ZERO", this.pbKey);
			assertWithMessage(pb.getPbKey() != 0L, "%s", pb);
			assertWithMessage(pb.getParentPbKey() == 0L, "%s", pb);
		}
	}


	/**
	 * Replaces the cached pb with an editable copy (pb key 0).
	 */
	public void ensurePbForEdit() {
		boolean keyIsZero = true;
		// Saved pb: the model is replaced by a copy with key 0 whose parent key is the old key,
		// keeping the user-selected time definition; the wrapper key becomes 0.
		if (pbKey != 0L) {
			PB.TimeDef.Builder sav = pbWrapper.getOrCreateSessionTimeDefBuilder();
			pbWrapper = SessionModel.createPbWInstance_(0L, pbKey, getPb().getPbOrBuilder());
			if (this instanceof StopwatchSession2) {
				assertWithMessage(pbWrapper.getSessionType().equals("st_stopwatch"), "%s", this.pbWrapper);
			}
			pbWrapper.cacheUserSelectedTimeDef(sav);
			setPbKey(0L);
		}
		else {
			// Existing copy (key 0) is only marked dirty, so repeated calls keep editing the same
			// copy.
			if (!pbWrapper.isDirty()) {
				pbWrapper.setDirty(true);
			}
		}
		// Builder is created now so edits have somewhere to go.
		pbWrapper.getBuilder(); //lazy
		assertCondition(pbWrapper != null);
		assertCondition(pbKey != 0L ? false : keyIsZero);
	}


	protected boolean isSnoozable2() {
		return getPb().isSnoozable();
	}

	@Override
	public boolean equals(Object o) {
		// Equality is sameSession's test.
		return o instanceof SessionWrapper && sameSession((SessionWrapper) o);
	}

	@Override
	public String toString() {
		return describeDebug("SW", 2);
	}

	public boolean sameSession(SessionWrapper o) {
		// Same hash code, or matching session id, pb key, mid due, class and interval.
		final boolean ret = o == null ? false : hashCode() == o.hashCode() || (sessionId == o.getStartTime() && pbKey == o.getPbKey() && midDue == o.midDue && getClass() == o.getClass() && interval == o.interval);
		return ret;
	}

	public String buildRepetitionText(boolean withDefinedTime, boolean withRepetition, boolean withLabel, boolean withMarkers) {
			StringBuilder sb = DebugUtils.obtainBuilder();
			sb.setLength(0);
			// Opening marker depends on state: auto first, then repeating, else the play marker;
			// auto sessions end with a dash, the others with the right marker.
			if (withMarkers) {
				if (isAutoState())	sb.append(DebugUtils.leftMarker);
				else if (isRepeatingState()) {
					sb.append(DebugUtils.dashChar);
				}
				else sb.append(DebugUtils.playChar);
			}

			if (withRepetition) getPb().appendRepetitionString(sb, this, withLabel);

			if (withDefinedTime) {
				// Bullet separates the repetition from the defined time only when both are
				// present.
				if (withRepetition) sb.append(' ').append(DebugUtils.bulletChar).append(' ');
				sb.append(getPb().getDefinedTimeMessage(this));
			}

			if (withMarkers) {
				if (isAutoState())	sb.append(DebugUtils.dashChar);
				else if (isRepeatingState()) {
					sb.append(DebugUtils.rightMarker);
				}
				else sb.append(DebugUtils.rightMarker);
			}

			String returned = sb.toString();
			DebugUtils.releaseBuilder(sb);
			return returned;
	}

	public String getSessionType() {
		return getPb().getSessionType();
	}

	public String debugId() {
		// Short id: session id, pb key and object hash.
		return (new StringBuilder()).append("\u222e").append(sessionId).append(", \u26b7").append(pbKey).append(" [#").append(hashCode()).append("]").toString();
	}

	public String debugIds() {
		// Adds the source timer id and the model's parent key, or a dash without a model.
		StringBuilder sb = new StringBuilder();
		sb.append("\u222e").append(sessionId);

		sb.append("/\u222e\u209a").append(timerId);

		sb.append(", \u26b7").append(pbKey);
		sb.append("/\u26b7\u209a").append(pbWrapper != null ? (Object) pbWrapper.getParentPbKey() : "-");

		return sb.toString();
	}

	public int getFragmentType() {
		return getPb().getFragmentTypeForSession(this);
	}
	public long getRepetitionCount() {
		return pbWrapper.getTotalRepetitionCount();
	}

	/**
	 * Reads a field from the editable pb.
	 * @param field
	 * @param fromTree
	 * @return
	 */
	public Object getPbField(Descriptors.FieldDescriptor field, boolean fromTree) {
		final Object ret;
		// Both paths go through getEditablePb, so even a read switches the wrapper to an editable
		// copy with key 0.
		if (fromTree) {
			ret = getEditablePb().getFieldValueFromPbTree(field);
		}
		else {
			ret = getEditablePb().getFieldValueFromSessionPb(field);
		}
		return ret;
	}

	public void drawWidget(Canvas canvas, View view) {
		// Drawing is skipped while no model is loaded.
		if (pbWrapper != null) {
			pbWrapper.doDrawEventsWidget(canvas, view);
		}
	}

	public void validate() {
		String sessionType = getSessionType();
		// Interval must not be negative for types outside the listed four (except state 31);
		// active sessions need positive due and expiration.
		if (!sessionType.equals("st_stopwatch") && !sessionType.equals("st_to_time") && !sessionType.equals("st_from_time") && !sessionType.equals("st_yearly") && getState() != 31) {
			assertWithMessage(getInterval() >= 0, "negative_interval=%d %s", getInterval(), this);
		}
		if (isActive()) {
			assertWithMessage(getDueTime() > 0, "due=%d", getDueTime());
			assertWithMessage(getExpiration() > 0, "expiration=%d", getExpiration());
		}
	}

	public void markDone(long currentTs) {
		// Sets state 12 directly, without setStateInternal, so there is no cache update, dirty
		// flag or save; any posted run of this wrapper is cancelled.
		state = 12;
		this.changeTs = currentTs;
		BackgroundHandler.cancel(this);
	}

	public void markClicked(long currentTs) {
		// State 2 is marked dirty and saved, and a posted run is cancelled.
		setStateInternal(2, currentTs, true, true);
		BackgroundHandler.cancel(this);
	}

	public void markPaused(long currentTs, boolean dirty) {
		// State 36 is always marked dirty but saved only when the argument asks for it.
		setStateInternal(36, currentTs, true, dirty);
		BackgroundHandler.cancel(this);

	}

	public void onColumnChanged(String col) {

	}

	public long getDefaultDue() {
		// Base value 0, which getActiveTime returns for auto states.
		return 0;
	}

	/**
	 * Resets the session to the idle state.
	 */
	public void reset() {
		interval = 0;

		// Paused sessions (36 or 50) leave the cache by session id and by source timer id; the
		// source also gets a background message.
		if (isPausedState()) {
			SessionCache.removeSession(sessionId);
			final long sido = getTimerId();
			if (sido != -1L) {
				BackgroundHandler.sendMessage(0, Long.valueOf(sido), "zero");
				SessionCache.removeSession(sido);
				assertWithMessage(sessionId == -1L, "supposed to be zero while paused. %s", sessionId);
			}
		}

		setTimerId(-1L);
		state = 0;
		interval = 0;
		stopped = false;

		// Setting -1 does not re-cache the wrapper.
		setSessionId2(-1L);
	}

	private boolean isPausedState() {
		return state == 36 || state == 50;
	}

	public Icon getIcon() {
		final Icon ret;
		// Snoozing overrides the type icon; unknown types get the alert icon.
		if (isSnoozing()) {
			ret = SvgCache.getSvgByKey("type_snooze");
		}
		else {
			switch (getSessionType()) {
				case "st_interval": ret = SvgCache.getSvgByKey("type_interval"); break;
				case "st_to_time": ret = SvgCache.getSvgByKey("type_alarm"); break;
				case "st_from_time":
				case "st_yearly": ret = SvgCache.getSvgByKey("type_calendar"); break;
				case "st_stopwatch": ret = SvgCache.getSvgByKey("type_stopper"); break;
				default: ret = SvgCache.getSvgByKey("op_alert"); break;
			}
		}
		return ret;
	}

	public void advanceOnTimer(long goalTs, boolean rebuildMidEvents) {
		final int state = getState();
		// Dispatch on state; targets passed to maybeAdvance take effect only when lower than the
		// current state.
		switch (state) {
		case 31:
			break;
		case 41:
			// Snoozed copy in 41 moves down to 31.
			maybeAdvance(31, goalTs);
			break;
		case 46:
		case 47:

			// Repeating sessions before expiration tick into their next cycle; once expired they
			// go to 12 and send a UxCall with user action 15 carrying the pb's duration.
			if (getExpiration() > goalTs) {
				handleTick(goalTs);
				assertWithMessage(isDirty(), "???");

				assertWithMessage(getEffectiveDue() >= goalTs, "now=%s, mid=%ss .. %s", goalTs, getEffectiveDue(), this);
			}
			else {
				maybeAdvance(12, goalTs);
				{
					final PBL.UxCall.Builder uxc = PBL.UxCall.newBuilder();
					uxc.setUserAction(15);
					uxc.setPbKey(getPbKey());
					uxc.setBaseSessionPbKey(getPbKey());
					uxc.setSessionId(-1L);
					uxc.setEventType(1);

					final PBL.SessionCapsule.Builder sessionBuilder = PBL.SessionCapsule.newBuilder();
					sessionBuilder.setInterval(getPb().getSessionTimeDef().getDurationByFields().getMilliseconds());

					uxc.setSessionCapsule(sessionBuilder);

					uxc.setTimestamp(0);

					UXReceiver.sendUxCall(CdApplication.appContext, uxc.build());

				}
			}

			// Expired repeating sessions are saved here whenever dirty.
			if (isDirty()) {
				SessionDatabase.getInstance().saveSession(this, false);
			}

			if (getExpiration() < System.currentTimeMillis()) {
				assertWithMessage(getState() < 40, "should have decreased state on expiration: %s", this);
			}
			break;
		default:
			if (getState() == 46) {
				logCrashFormat("wtf? there's a case for this");
				assertWithMessage(getExpiration() <= System.currentTimeMillis(), "repeating state should stay the same until expired: %s", this);
			}

			if (getRepetition2() != null && getState() == 40) {
				assertWithMessage(getExpiration() + 2000 >= System.currentTimeMillis(), "Not Expired - SHOULDN'T DECREASE STATE_COL %s\n%s", debugIds(), this);
			}
			// Other states go to 30 when mid events are to be rebuilt, otherwise to 12.
			if (rebuildMidEvents) {
				maybeAdvance(30, goalTs);
			}
			else {
				maybeAdvance(12, goalTs);
			}
			break;
		}
	}


	public boolean shouldSkip(long sessionLiveCtx) {
		// Base class never skips.
		return false;
	}

	public void addActionable(SessionEvent se) {
		actionables.add(se);
	}

	public void setRemoving(boolean removing) {
		this.removing = removing;
	}

	public ArrayList<SessionEvent> getActionables() {
		return actionables;
	}

	public void onTimeAdvance(long clickTs) {
		// States chosen by the CodeChecks tests only move the mid due to the given time.
		if (CodeChecks.isSpecialTwoToFour(state) || CodeChecks.isSpecialThirtySix(state)) {
			setMidDue(clickTs);
		}
		else {
			if (clickTs != midDue) {
				final long realNow = System.currentTimeMillis();
				// Otherwise schedules are rebuilt from the given time when it differs from the mid
				// due; the result is the new effective due.
				final long limitTs = rebuildSchedules(clickTs, true);

				if (limitTs < realNow) {
					for (SessionEvent sea : futureActionables) {
						final AlertOperation opString = sea.getOperation();
						// Past due but still within the forget window and not yet queued: due
						// 10000, forget 5000 and now 12000 queue it. The scan stops at the first
						// event still ahead.
						if (sea.isGoalPending() && sea.getDueTime() < realNow && sea.getDueTime() + opString.getTimeToForget() > realNow && !actionables.contains(sea)) {
							assertWithMessage(!actionables.contains(sea), "already inside?? %s (is in %s", sea, actionables);
							assertWithMessage(opString != null, "%s", sea);
							actionables.add(sea);
						}

						if (sea.getDueTime() > realNow) {
							break;
						}
					}
					if (dueTime < realNow) {
					}
					// Queued events are processed by posting this wrapper's run().
					if (!actionables.isEmpty()) {
						BackgroundHandler.post(this);
					}
				}
			}
			rebuildVisuals();
		}
	}

	public long getMidDue() {
		if (midDue == 0) {
			// Only traced; 0 is still returned.
			DebugUtils.traceObjectWithMessage(SCN, "mTsDueMidInDb is \u26090. do I need getMidDue_wFallback? " + getEffectiveDue());
		}
		assertWithMessage(state == 24 || state == 22 || state == 30 || state == 31 || midDue == 0 || midDue >= changeTs || midDue == dueTime, "%s < change ts %s  (gap=%s) %s", midDue, changeTs, midDue - changeTs, this);
		return midDue;
	}

	public boolean hasPendingAlert() {
		boolean ret = false;
		// Outside the CodeChecks top range, the first actionable's popup setting decides.
		if (!CodeChecks.isTopRange(state) && actionables != null && actionables.size() > 0) {
			final SessionEvent sea = actionables.get(0);
			if (!removing && sea.getOperation().shouldShowPopup(true)) {
				assertWithMessage(getEffectiveDue() < System.currentTimeMillis(), "alert row with due in the future: +%d %s", getEffectiveDue() - System.currentTimeMillis(), describeDebug("SW", 3));
			}

			assertWithMessage(state != 12, "isRemoving=%s, actionables=%s", removing, actionables);

			ret = sea.getOperation().shouldShowPopup(true);
		}
		return ret;
	}

	/**
	 * Removes a handled actionable and moves the mid due to the next one.
	 * @param se
	 * @param itposition iterator positioned on se, or null
	 */
	public void removeActionable(SessionEvent se, Iterator<SessionEvent> itposition) {
		if (itposition != null) {
			// Iterator removal lets a caller that is iterating the list remove without an
			// ArrayList ConcurrentModificationException.
			itposition.remove();
		}
		else {
			actionables.remove(se);
		}

		assertWithMessage(!futureActionables.contains(se), "%s is contained in future scheds: %s", se, futureActionables);
		futureActionables.remove(se);
		// Without merged visuals they are rebuilt from pending events; with them the removed event
		// is merged in and overrides.
		if (eventVisuals != null) {
			updateVisuals(se, true);
		}
		else {
			rebuildVisuals();
		}

		// Mid due moves to the next actionable, else to the first future event, and the change
		// marks the wrapper dirty.
		if (actionables.size() > 0) {
			if (getMidDue() != actionables.get(0).getDueTime()) {
				setMidDue(actionables.get(0).getDueTime());
				setDirty(true);
			}
		}
		else if (futureActionables.size() > 0) {
			if (getMidDue() != futureActionables.first().getDueTime()) {
				setMidDue(futureActionables.first().getDueTime());
				setDirty(true);
			}
		}
		else {
			if (getMidDue() != 0) {
				// With nothing left, schedules are rebuilt from one past the old mid due, so
				// events at or before it are excluded: mid due 50000 rebuilds from 50001.
				rebuildSchedules(getMidDue() + 1, true);
				setDirty(true);
			}
		}
	}

	/**
	 * @param se event whose visuals are merged, or null to clear them
	 * @param overwrite - replace color and icon already set
	 */
	public void updateVisuals(SessionEvent se, boolean overwrite) {
		if (se == null) {
			// Null clears the visuals and posts message 253 after 10 ms.
			eventVisuals = null;
			SessionUtil.sendSessionMessage(253, this, 10L);
		}
		else {
			if (eventVisuals == null) {
				eventVisuals = PB.EventVisuals.newBuilder();
			}

			final AlertOperation opx = se.getOperation();
			if (opx.hasEventVisuals()) {
				final PB.EventVisuals ev = opx.getEventVisuals();
				if (ev.hasEventColor()) {
					// Color and icon are taken when overwriting or when not yet set; the rest of
					// the event's visuals are then merged in.
					if (overwrite || !eventVisuals.hasEventColor()) {
						eventVisuals.setEventColor(ev.getEventColor());
					}
				}
				if (ev.hasEventIcon()) {
					if (overwrite || !eventVisuals.hasEventIcon()) {
						eventVisuals.setEventIcon(ev.getEventIcon());
					}
				}

				eventVisuals.mergeFrom(ev);
			}
		}
	}

	public String getRepetitionType2() {
			final PB.SessionRepetition repetitionOrNull = getRepetition2();
			// No repetition counts as tap.
			return repetitionOrNull == null ? "tap" : repetitionOrNull.getRepetitionType();
	}

	public void setRepetitionType2(final String newValue, final SessionView view) {
		BackgroundHandler.post(new Runnable() {

			@Override
			public void run() {
				// Runs on BackgroundHandler; the edit goes to an editable copy of the pb.
				SessionWrapper.this.getEditablePb().getRepetitionBuilder().setRepetitionType(newValue);

				switch (newValue) {

					// b2b makes the end event non-blocking and tap makes it blocking; other types
					// leave it as is.
					case "b2b":
						SessionWrapper.this.getPb().setEndEventBlockness(false);
						break;

					case "tap":
						SessionWrapper.this.getPb().setEndEventBlockness(true);
						break;

					default:
						break;

				}

				if (view != null) {
					// View is refreshed only while it still shows this session.
					if (SessionWrapper.this.equals(view.getSession())) {
						view.updateMode();
					}
				}
				SessionUtil.sendSessionMessage(261, this, 50L);
			}
		});
	}
	public long getCreationTs() {
		return creationTs;
	}

	public void setCreationTs(long creationTs) {
		this.creationTs = creationTs;
	}

	public void setPbKeyAndCache(long pbKey2) {
		// Caller must pass a new key; the wrapper is marked dirty and waits for the cache to call
		// onSessionUpdate.
		assertWithMessage(pbKey != pbKey2, "should be checked by caller. same \u26b7%d", pbKey2);
		setDirty(true);
		setPbKey(pbKey2);
		SessionCache.requestPb(pbKey2, this);
	}

	public long getClickTs() {
		return clickTs;
	}

	public void setClickTs(long clickTs) {
		this.clickTs = clickTs;
	}

	public long getCycleNumber() {
		return cycleNumber;
	}

	public void setCycleNumber(long cycleNumber) {
		this.cycleNumber = cycleNumber;
	}

	public void clearPendingPb() {
		pendingPb = null;
	}

	public void ensureCloneAsPb() {
		// Snapshot is taken only once, before switching to the editable copy, so repeated calls
		// keep the first snapshot.
		if (pendingPb == null) {
			pendingPb = pbWrapper.getCloneAsPb();
			ensurePbForEdit();
		}
	}

	public void commitPb() {
		// Snapshot, when present, is written back through restorePendingPb and then dropped.
		pbWrapper.clearEndOpCache();
		if (pendingPb != null) {
			restorePendingPb();
		}
		pendingPb = null;
	}

	public void incrementCycle() {
		// Cycle count goes up by one without marking the wrapper dirty.
		setCycleNumber(cycleNumber + 1);
	}

	public int[] getEditablePrefs2() {
		return getPb().getEditablePrefs(isActive());
	}

	public String getRrule() {
		return getPb().getRruleOrNull();
	}

	public void syncIntervalFromPb() {
		// Interval follows the pb's time definition duration.
		long value = getPb().getPbOrBuilder().getSessionTimeDef().getDurationByFields().getMilliseconds();
		if (value != 0) {
			interval = value;
		}
		else {
			interval = 0;
		}
	}

	public long getDigitSnapped() {
		// Stopwatch state uses the negated time to due, which grows after due.
		if (isStopwatchState()) {
			return SessionUtil.maxOfPairs(-getTimeToDue(), getPb().getDigitMsdAct(), getPb().getDigitMsdEd(), interval);
		}
		else {
			return SessionUtil.maxOfPairs(getTimeToDue(), getPb().getDigitMsdAct(), getPb().getDigitMsdEd(), interval);
		}
	}

	public long getDigitSnapLimit() {
		// Limit is 1500 ms below the time to due, compared against a value chosen by activity and
		// stopwatch state.
		long digitSnapLimit = getTimeToDue() - 1500l;
		return SessionUtil.maxLong(digitSnapLimit, isActive() ? (isStopwatchState() ? -getTimeToDue() : getPb().getDigitMsdAct() - 1500l) : SessionUtil.maxLong(getPb().getDigitMsdEd(), interval));
	}

	/**
	 * Shows the fullscreen alert for an event.
	 * @param actions
	 * @param visuals
	 */
	public void launchFullscreen(PB.EventActionsPb actions, PB.EventVisuals visuals) {
		// Shown only when the screen flag is set or bit 1 of the screen state is set; a wake lock
		// is taken first.
		if (DebugUtils.screenOn || (visuals.getScreenState() & 1) == 1) {
			WakeLocks.acquireWakeLock(CdApplication.appContext, 21);

			final Intent intent = new Intent(CdApplication.appContext, CdFullscreenMessage.class);
			// Visuals and actions are passed as serialized protobuf bytes.
			intent.putExtra("evx", visuals.toByteArray());
			intent.putExtra("eax", actions.toByteArray());
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CdApplication.appContext.startActivity(intent);
			if ((visuals.getScreenState() & 2) == 0) {
			}
		}
	}

	public boolean isStopwatchState() {
		// State 38 alone is the stopwatch state.
		return state == 38;
	}

	public void rebuildVisuals() {
		// Visuals are built only once while none exist; an empty pending set clears them.
		if (!pendingActionables.isEmpty() && eventVisuals == null) {
			eventVisuals = PB.EventVisuals.newBuilder();

			// newest events first, until both color and icon are set
			final Iterator<SessionEvent> sessionEventIterator = pendingActionables.descendingIterator();
			// Starts above any due so the first ordering check passes.
			long prevDue = 33000000000000L;
			while (sessionEventIterator.hasNext()) {
				final SessionEvent sessionEvent = sessionEventIterator.next();
				assertWithMessage(prevDue >= sessionEvent.getDueTime(), "not going backwards %s", sessionEventIterator);
				prevDue = sessionEvent.getDueTime();
				updateVisuals(sessionEvent, false);
				// Stops as soon as both color and icon are set, so older events cannot replace
				// them.
				if (eventVisuals.hasEventColor() && eventVisuals.hasEventIcon()) {
					break;
				}
			}
		}
		else if (pendingActionables.isEmpty()) {
			updateVisuals((SessionEvent) null, false);
		}
	}

	public void resetVisuals() {
		// Clears first so rebuildVisuals builds afresh from the current pending set.
		updateVisuals((SessionEvent) null, false);
		rebuildVisuals();
	}

	public void clearVisualBuilder() {
		this.eventVisuals = null;
	}


	protected void setMidDue(long ts) {
		midDue = ts;
		if (midDue != 0 && midDue < changeTs && midDue != dueTime) {
		}
	}

	public long getEffectiveDue() {
		// Mid due wins when set: mid 0 with due 90000 gives 90000.
		if (midDue != 0) {
			return midDue;
		}
		else {
			return dueTime;
		}
	}

	/**
	 * Loads capsule times into the SW.
	 *
	 * @param capsuleOrBuilder
	 */
	public void loadCapsule(final PBL.SessionCapsuleOrBuilder capsuleOrBuilder) {
		// All seven capsule fields are required.
		assertWithMessage(capsuleOrBuilder.hasStartTimeTheoretical(), "%s", capsuleOrBuilder);
		assertWithMessage(capsuleOrBuilder.hasStartTime(), "%s", capsuleOrBuilder);
		assertWithMessage(capsuleOrBuilder.hasCycleNumber(), "%s", capsuleOrBuilder);
		assertWithMessage(capsuleOrBuilder.hasExpiration(), "%s", capsuleOrBuilder);
		assertWithMessage(capsuleOrBuilder.hasInterval(), "%s", capsuleOrBuilder);
		assertWithMessage(capsuleOrBuilder.hasCreationTs(), "%s", capsuleOrBuilder);
		assertWithMessage(capsuleOrBuilder.hasDueTime(), "%s", capsuleOrBuilder);


		// Start and interval are set before updateDue because it may rebuild schedules that read
		// them.
		theoreticalStart= capsuleOrBuilder.getStartTimeTheoretical();
		startTime= capsuleOrBuilder.getStartTime();
		cycleNumber= capsuleOrBuilder.getCycleNumber();
		expiration= capsuleOrBuilder.getExpiration();
		interval = capsuleOrBuilder.getInterval();
		updateDue(capsuleOrBuilder.getDueTime(), true);
		// Creation time is kept once set, and a capsule with a different value is flagged.
		if (creationTs == 0) {
			creationTs = capsuleOrBuilder.getCreationTs();
		}
		else {
			assertWithMessage(creationTs == capsuleOrBuilder.getCreationTs(), "which one is correct? %s != %s", creationTs, capsuleOrBuilder.getCreationTs());
		}
	}

	public void saveCapsule(final PBL.SessionCapsule.Builder builder) {
		// Same seven fields loadCapsule reads, so a saved capsule loads back unchanged.
		builder.setCreationTs(creationTs);
		builder.setStartTimeTheoretical(theoreticalStart);
		builder.setStartTime(startTime);
		builder.setInterval(interval);
		builder.setDueTime(dueTime);
		builder.setExpiration(expiration);
		builder.setCycleNumber(cycleNumber);
	}

	private boolean loaded;
	public void setLoaded(boolean loading) {
		this.loaded = loading;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public long getTotalInterval2() {
		return getPb().getTotalInterval();
	}

	public void clearActionables() {
		// Any posted run of this wrapper is cancelled along with the queue.
		actionables.clear();

		BackgroundHandler.cancel(this);
	}



	public long getRemainingInterval() {
		// Pb's total interval minus this wrapper's interval.
		return getTotalInterval2() - getInterval();
	}

	public void reloadPb() {
		// Model's original pb is restored and the wrapper takes its key.
		getPb().restorePb_();
		setPbKey(getPb().getPbKey());
	}

	public void syncPbKey() {
		setPbKey(getPb().getPbKey());
	}

	public boolean hasPb() {
		// True only once a model has been attached.
		return pbWrapper != null;
	}


	private boolean pinned;
	public boolean isPinned() {
		return pinned;
	}
	public void setPinned(boolean pinned) {
		if (this.pinned != pinned) {
			// Only an actual change marks the visuals dirty.
			visualsDirty = true;
		}
		this.pinned = pinned;
	}

	public boolean isVisualsDirty() {
		return visualsDirty;
	}

	public void setVisualsDirty(boolean visualsDirty) {

		this.visualsDirty = visualsDirty;
	}

	public int getRepeatGroup() {
		// Returns 0, Android's View.VISIBLE value, or View.GONE: alarm types depend on an rrule,
		// others on a repetition.
		if ("st_to_time".equals(getSessionType())) {
			return getRruleFlag();
		}
		else {
			return getPb().hasRepetition() ? 0 : View.GONE;
		}
	}

	private int getRruleFlag() {
		return getPb().hasRrule() ? 0 : View.GONE;
	}

	public String getRepeatLabel() {
		final String btnLabel;

		// Interval sessions show cycle details; alarm types pick the label by matching the rrule
		// frequency text.
		if ("st_interval".equals(getSessionType())) {
			btnLabel = getDetailText();
		}
		else if (!"st_to_time".equals(getSessionType())) {
			logCrashFormat("when? %s", this);
			btnLabel = ResStrings.getString(R.string.repeat);
		}
		else {
			final String rruleOrNull = getPb().getRruleOrNull();
			if (rruleOrNull.contains("=DAILY")) {
				btnLabel = ResStrings.getString(R.string.tomorrow);
			}
			else if (rruleOrNull.contains("=WEEKLY")) {
				btnLabel = TimeFormatter.formatNextRepeat(rruleOrNull, getDueTime());
			}
			else if (rruleOrNull.contains("=MONTHLY")) {
				btnLabel = ResStrings.getString(R.string.next_month);
			}
			else if (rruleOrNull.contains("=YEARLY")) {
				btnLabel = ResStrings.getString(R.string.next_year);
			}
			else {
				logCrashFormat("when? %s / rr(%s)", this, rruleOrNull);
				btnLabel = ResStrings.getString(R.string.repeat);
			}
		}
		return btnLabel;
	}

	public String getTimeLeftText() {
		long duration = getDueTime() - System.currentTimeMillis();
		// Time past due is shown as a positive duration.
		if (duration < 0) {
			duration = -duration;
		}
		StringBuilder sb = DebugUtils.obtainBuilder();
		TimeFormatter.appendDuration(sb, duration, true, 1);

		String btnLabel = sb.toString();
		DebugUtils.releaseBuilder(sb);
		return btnLabel;
	}

	public String getRepetitionText() {
		final String repetitionText;
		if (hasRepetition2()) {
			final long repetitionCount = getRepetitionCount();
			StringBuilder sb = DebugUtils.obtainBuilder();
			// Cycle number, a marker, then the total count unless it is 1.
			sb.append(getCycleNumber()); sb.append(DebugUtils.resetChar);
			if (repetitionCount != 1) {
				sb.append(repetitionCount);
			}
			repetitionText = sb.toString();
			DebugUtils.releaseBuilder(sb);
		}
		else {
			repetitionText = "";
		}
		return repetitionText;
	}

	private String getDetailText() {
		final String repetitionType;
		// In state 31 the source session (timerId) supplies interval and next cycle number.
		if (getState() == 31) {
			final long sidSess = getTimerId();
			final SessionWrapper reference = SessionCache.getSessionOrNull(sidSess);

			if (reference != null) {
				repetitionType = DebugUtils.concatObjects(TimeFormatter.formatDayHourMinuteSecond(reference.getInterval(), false), " | #", reference.getCycleNumber() + 1);
			}
			else {
				// load the referenced session in the background and refresh when done
				BackgroundHandler.post(new LoadCallback() {
					SessionWrapper sw = null;
					@Override
					public void runOnBackground() {
						// Loads the source in the background; the main-thread step notifies
						// property 4 so the label is built again.
						sw = SessionCache.getOrCreateSession(sidSess);
					}

					@Override
					public void runOnMainThread() {
						if (sw != null) {
							SessionWrapper.this.notifyPropertyChanged(4);
						}
					}
				});

				repetitionType = ResStrings.getString(R.string.repeat);
			}
		}
		else {
			long due = dueTime - System.currentTimeMillis();
			// Within one interval of due the remaining part plus 800 ms is shown: interval 60000
			// and due 20000 ahead give 40800.
			if (Math.abs(due) < getInterval()) {
				repetitionType = DebugUtils.concatObjects(TimeFormatter.formatDayHourMinuteSecond(getInterval() - Math.abs(due) + 800, false), " | #", getCycleNumber() + 1, "\n(", ResStrings.getString(R.string.back_to_back), ")");
			}
			else {
				repetitionType = DebugUtils.concatObjects(TimeFormatter.formatDayHourMinuteSecond(getInterval(), false), " | #", getCycleNumber() + 1);
			}
		}
		return repetitionType;
	}

	@Deprecated
	public long getDigitMax() {
		// Larger of the edit digits and the snap limit.
		return Math.max(getPb().getDigitMsdEd(), getDigitSnapLimit());
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();

		// With no events at all, SessionCache reschedules alarms.
		if (actionables.isEmpty() && futureActionables.isEmpty()) {
			SessionCache.rescheduleAlarms(now);
		}
		else {
			// move every future event that is already due into the actionables
			boolean processFull = true;
			// Each future event already due goes into actionables as a copy; the original is
			// recomputed from one past its due and stays future only if that moves it later,
			// otherwise it becomes pending.
			while (processFull) {
				if (!futureActionables.isEmpty()) {
					final SessionEvent sea = futureActionables.first();
					if (sea.getDueTime() > now) {
						processFull = false;
					}
					else {
						if (!sea.isGoalPending()) {
						}
						final SessionEvent sePast = futureActionables.pollFirst();

						SessionEvent newSe = new SessionEvent();
						newSe.copyFrom(sePast);

						if (!actionables.contains(newSe)) {
							SessionEvent copy = newSe;
							actionables.add(copy);
						}
						sePast.updateAndGetDue(this, sePast.getEventActions(), sePast.getDueTime() + 1);
						if ("tap".equals(getRepetitionType2()) && sePast.getDueTime() > System.currentTimeMillis()) {
							logCrashFormat(" unclear why I'm re-scheduling here. %s\n%s > now=%d", this, sePast.getDueTime(), System.currentTimeMillis());
						}

						if (sePast.getDueTime() > newSe.getDueTime()) {
							logCrashFormat("didn't test inner-repeating scheds.");
							futureActionables.add(sePast);
							assertCondition(sePast.isValid());
						}
						else {
							addPending(sePast);
						}

						processFull = true;
					}
				}
				else {
					processFull = false;
				}
			}

			Iterator<SessionEvent> it = actionables.iterator();
			boolean hesitate = false;
			while (it.hasNext()) {
				final SessionEvent sea = it.next();

				long taskDue = sea.getDueTime();
				// Event due before the effective due, already past and before the last change is
				// treated as due at the effective due.
				if (taskDue < getEffectiveDue() && now > taskDue && changeTs > taskDue) {
					taskDue = getEffectiveDue();
				}

				assertCondition(sea != null);
				if (taskDue != getEffectiveDue()) {
					Log.i(SCN, "actionables=" + actionables.toString());
				}

				assertWithMessage(getEffectiveDue() != 0, "%s  .. %s", this, taskDue);
				assertWithMessage(getEffectiveDue() >= startTime, "[RUN_ACTION] %s", this);
				if (!"st_stopwatch".equals(getSessionType())) {
					assertWithMessage(getEffectiveDue() <= dueTime, "[RUN_ACTION] %s", this);
				}
				// Effective due still ahead: reposts itself when active and returns, which skips
				// the change-time update and the wake lock release below.
				if (getEffectiveDue() > now) {
					if (isActive()) {
						BackgroundHandler.postWithDelay(this, taskDue, true);
					}
					return;
				}
				else {
					// Only states 22 and above process events; any event whose process returns
					// true holds back further scheduling.
					if (this.getState() >= 22) {
						final boolean actPt = sea.process(getEffectiveDue(), it);
						if (!hesitate && actPt) {
							hesitate = true;
						}
					}
				}
			}
			changeTs = now;

			// First future event is recomputed from now: a positive due keeps it future, otherwise
			// it becomes pending; a remaining future event sends UxCall 22 and reposts this
			// wrapper at its due.
			if (!hesitate && isActive() && !futureActionables.isEmpty()) {
				final SessionEvent first = futureActionables.pollFirst();
				if(first.updateAndGetDue(this, first.getEventActions(), now) > 0) {
					futureActionables.add(first);
					assertCondition(first.isValid());
				}
				else {
					addPending(first);
				}

				if (!futureActionables.isEmpty()) {
					PBL.UxCall.Builder f = PBL.UxCall.newBuilder().setUserAction(22).setSessionId(sessionId).setTimestamp(now);
					UXReceiver.sendUxCall(CdApplication.appContext, f.build());
					BackgroundHandler.postWithDelay(this, futureActionables.first().getDueTime(), true);
				}
			}
			else if (!hesitate && isActive() && futureActionables.isEmpty()) {
				assertWithMessage(getMidDue() == 0, "supposed to be 0.. mTsDueMidInDb=%s", getMidDue());
				final PBL.UxCall.Builder uxc = PBL.UxCall.newBuilder().setUserAction(22).setSessionId(sessionId).setTimestamp(now);
				UXReceiver.sendUxCall(CdApplication.appContext, uxc.build());
			}

			if (DebugUtils.flagEnabled) {
				SessionDatabase.getInstance().updateSessionFields("sw", "event", this.getState(), String.valueOf(this.getPbKey()), this.getStartTime(), System.currentTimeMillis(), null);
			}
			// Wake lock 11 is released on every path that reaches the end.
			WakeLocks.releaseWakeLock(11);
		}
	}

}
