/*
 * Keeps process-wide static caches of session objects, split into an active and an inactive list
 * keyed by start time, plus a map of SessionPb records by pb key, one editor model and one pending
 * session for id -1. Session lookups check the pending session and the lists first, then fall back
 * to SessionDatabase, and active sessions loaded there are moved into the active list. Pb requests
 * check the editor model and the map before the database, then hand the results to callbacks on
 * the thread kind each callback asks for. State changes, Bundle save and restore, and database
 * reloads move sessions between the lists, and rescheduleAlarms walks both lists to post timers
 * and one broadcast alarm.
 */
package com.melretia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evvivio.common.CompatHelper;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.AppDefaults;
import com.melretia.model.CodeChecks;
import com.melretia.model.MockSession;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.model.StopwatchSession2;
import com.melretia.model.TimedSession;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.ui.AdapterAlertsSw;

import java.util.HashMap;

/**
 * Manages live sessions.
 */
public class SessionCache {

	/**
	 * The session currently open in the editor.
	 */
	private static SessionModel editingSession;
	
	/**
	 * Currently running sessions.
	 */
	private static final android.support.v4.util.LongSparseArray<SessionWrapper> activeSessions = new android.support.v4.util.LongSparseArray<SessionWrapper>();

	/**
	 * Inactive sessions.
	 */
	private static final android.support.v4.util.LongSparseArray<SessionWrapper> inactiveSessions = new android.support.v4.util.LongSparseArray<SessionWrapper>();

	/**
	 * SessionPb records keyed by pb key, filled by cachePb and loadPb. clearCache and evictSession
	 * touch only the two lists, so entries here stay when their sessions leave the lists.
	 */
	private static final HashMap<Long, PB.SessionPb> pbCache = new HashMap<Long, PB.SessionPb>();

	public static long sentinelKey = -2222222222L;
	
	/**
	 * Start time of the active session with the earliest mid-due time found by the last
	 * rescheduleAlarms run, or -1 when the active list was empty or no session passed the
	 * debugDelay_ bound.
	 */
	public static long nextAlarmSessionId = -1l;
	
	/** Singleton instance. */
	private static SessionCache instance = new SessionCache();
	
	/**
	 * Session without an id (the one in the editor) or the last one saved to a Bundle.
	 */
	private static SessionWrapper pendingSession = null;
	
	/**
	 * Inside this class the simple name SessionCallback means this nested type, used by
	 * fetchSession, findSession and restoreSession. Pb delivery uses the top-level
	 * com.melretia.SessionCallback, which also has onSessionUpdate, isReady, onTimeout and
	 * getPriority.
	 */
	public static interface SessionCallback {
		/**
		 * Called when session data is available. This can be called back on the UI thread or the background thread depending on context.
		 * @param sw The session instance
		 */
		public void onFound(SessionWrapper sw);
		
		/**
		 * When the session can't be found though it was expected to be.
		 * @param sid The session ID.
		 */
		public void onNotFound(long sid);
		
	}
	
	/**
	 * Fallback for fetchSession after every cache misses. A session the database reports as active
	 * is moved out of the inactive list into the active list, and message 250 is sent with delay
	 * 10. An inactive result is handed to the callback without being cached. A null callback is
	 * allowed and only skips the notification.
	 */
	private static void findSession(long sid, SessionCallback callback) {
		DebugUtils.assertWithMessage(sid != -99999L, "%s", sid);
		DebugUtils.assertWithMessage(sid != -3L, "%s", sid);
		DebugUtils.assertWithMessage(sid != -1L, "%s", sid);

		final SessionWrapper session2 = SessionDatabase.getInstance().getSessionById(sid);
		if(session2 != null) {
			if(session2.isActive()) {
				DebugUtils.assertWithMessage(session2.getStartTime() >= 0, "almost added negative sid to activeSessions list!");
				inactiveSessions.remove(session2.getStartTime());
				DebugUtils.assertWithMessage(session2.isActive(), "%s", session2);
				activeSessions.put(session2.getStartTime(), session2);
				SessionUtil.sendSessionMessage(250, null, 10L);
			}
			if (-1L == sid && session2.isSnoozing()) {
				DebugUtils.assertCondition(false);
			}
			
			// A session type string must match the subclass the database built: st_stopwatch goes
			// with StopwatchSession2 and st_from_time with TimedSession. These checks only assert
			// and never change what is delivered.
			if(session2.getSessionType().equals("st_stopwatch")) {
				DebugUtils.assertWithMessage(session2 instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", session2);
			}
			if(session2.getSessionType().equals("st_from_time")) {
				DebugUtils.assertWithMessage(session2 instanceof TimedSession, "supposed to be FTSW instance: %s", session2);
			}
			
			if (callback != null) {
				callback.onFound(session2);
			}
		}
		else {
			if (callback != null) {
				callback.onNotFound(sid);
			}
		}
	}

	public static void setEditingSession(final SessionModel session) {
		
		// Only null or an editable model may be set. Once set, this model wins key lookups in
		// findPbSessionByKey, getPbSessionForKey, loadPb and requestPb when its own pb key or its
		// parent key matches.
		DebugUtils.assertWithMessage(session == null || session.isEditable(), "%s", session);
		editingSession = session;
	}

	/**
	 * Adds a session to the active or inactive list. A session without an id is only kept as the pending session.
	 */
	public static void cacheSession(final SessionWrapper sessionWrapper) {
		// Id -1 marks a session that is not stored in either list. The assertions expect it in
		// neither list, and the removals below still take it out if it is there. indexOfValue on
		// LongSparseArray compares by reference, so only this exact object is found.
		if (-1L == sessionWrapper.getStartTime()) {
			DebugUtils.assertWithMessage(inactiveSessions.indexOfValue(sessionWrapper) == -1, "%s is in %s", sessionWrapper, inactiveSessions);
			DebugUtils.assertWithMessage(activeSessions.indexOfValue(sessionWrapper) == -1, "%s is in %s", sessionWrapper, activeSessions);
			pendingSession = sessionWrapper;
			if (inactiveSessions.indexOfValue(sessionWrapper) >= 0) { 
				inactiveSessions.removeAt(inactiveSessions.indexOfValue(sessionWrapper));
			}
			if (activeSessions.indexOfValue(sessionWrapper) >= 0) {
				activeSessions.removeAt(activeSessions.indexOfValue(sessionWrapper));
			}			
		}
		else {
			// Each start time is kept in at most one list, so the opposite list is emptied for
			// that key before the put. Only the move to inactive sends message 250, with delay
			// 500.
			if (sessionWrapper.isActive()) {
				inactiveSessions.remove(sessionWrapper.getStartTime());
				activeSessions.put(sessionWrapper.getStartTime(), sessionWrapper);
			}
			else {
				activeSessions.remove(sessionWrapper.getStartTime());
				inactiveSessions.put(sessionWrapper.getStartTime(), sessionWrapper);
				SessionUtil.sendSessionMessage(250, null, 500L);
			}
		}
	}

	/**
	 * Adds a pb to the cache
	 * @param sessionPBKey The session ID
	 * @param sessionPB The protobuf instance.
	 */
	public static void cachePb(final long sessionPBKey, final PB.SessionPb sessionPB) {
		pbCache.put(sessionPBKey, sessionPB);
	}
	
	/**
	 * Only the two lists are emptied. pbCache, editingSession and pendingSession keep their
	 * values.
	 */
	public static void clearCache() {
		activeSessions.clear();
		inactiveSessions.clear();
	}
	
	/**
	 * Removes a session from the cache lists.
	 * @param sid Session ID to remove.
	 */
	public static void removeSession(final long sid) {
		// Besides clearing both list entries, this also drops the pending session when its start
		// time equals sid.
		inactiveSessions.remove(sid);
		activeSessions.remove(sid);
		if (pendingSession != null && pendingSession.getStartTime() == sid) {
			pendingSession = null;
		}
	}
	
	/**
	 * Evicts a session from the cache completely.
	 * @param sid Session ID to remove.
	 */
	public static void evictSession(final long sid) {
		// On LongSparseArray, delete and remove are the same operation. This differs from
		// removeSession only in leaving pendingSession alone.
		activeSessions.delete(sid); 
		inactiveSessions.delete(sid);
	}

	/**
	 * Priority 0, or a priority equal to the current thread kind, runs the callback inline on the
	 * caller's thread. Priority 2 posts the callback to BackgroundHandler, and any other value
	 * posts it to UiHandler. For example, a priority-2 callback called from thread kind 1 is
	 * posted, while the same callback called from kind 2 runs at once.
	 */
	private static void deliverOnThread(final com.melretia.SessionCallback callback, final long sessionPBKey, final PB.SessionPb sessionPB, final SessionModel sessionPb2) {
		int currentThread = SessionUtil.getThreadKind();

		int callbackThread = callback.getPriority();
		
		if (callbackThread == 0 || currentThread == callbackThread) {
			callback.onSessionUpdate(sessionPBKey, sessionPB, sessionPb2);
		}
		else if (callbackThread == 2) {
			BackgroundHandler.post( new Runnable() { public void run() {
				callback.onSessionUpdate(sessionPBKey, sessionPB, sessionPb2);
			}});
		}
		else {
			UiHandler.post( new Runnable() { public void run() {
				callback.onSessionUpdate(sessionPBKey, sessionPB, sessionPb2);
			}});
		}		
	}

	/**
	 * The editor model wins when its own pb key matches. Otherwise the active list and then the
	 * inactive list are scanned, and the first wrapper with the same pb key and a loaded model is
	 * returned. Unlike getPbSessionForKey, parent keys are ignored and null is returned instead of
	 * a default.
	 */
	private static SessionModel findPbSessionByKey(final long sessionPBKey) {
		if (editingSession == null || editingSession.getPbKey() != sessionPBKey) {
			for(int idx = 0, len = activeSessions.size(); idx < len; idx++) {
				final SessionWrapper sw = activeSessions.valueAt(idx);
				if (sw.getPbKey() == sessionPBKey && sw.getPb() != null) {
					DebugUtils.assertWithMessage(sw.getPb().relatesTo(sessionPBKey) , "unrelated to %s?? %s", sessionPBKey, sw.getPb());
					return sw.getPb();
				}				
			}
			for(int idx = 0, len = inactiveSessions.size(); idx < len; idx++) {
				final SessionWrapper sw = inactiveSessions.valueAt(idx);
				if (sw.getPbKey() == sessionPBKey && sw.getPb() != null) {
					DebugUtils.assertWithMessage(sw.getPb().relatesTo(sessionPBKey), "unrelated to %s?? %s .. [sw=%s]", sessionPBKey, sw.getPb(), sw);
					return sw.getPb();
				}				
			}
			return null;
		}
		else {
			return editingSession;
		}
	}
	
	/**
	 * With no active sessions, the broadcast alarm is cancelled and nextAlarmSessionId is reset.
	 * The intent replaces pending deliveries and, on API 16 and above, is also marked foreground.
	 */
	public static void rescheduleAlarms(final long debugDelay_) {
		final Intent intent = new Intent("com.melretia.EVENT");
		intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
		if (Build.VERSION.SDK_INT >= 16)
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
					
		final android.support.v4.util.LongSparseArray<SessionWrapper> activeSessions = SessionCache.getActiveSessions();
		if (activeSessions.size() == 0) {
			CompatHelper.cancelAlarm(intent, TimingConfig.quaternaryId);		
			nextAlarmSessionId = -1l;
		}
		else {
			// alarmDate and nextAlarm track the earliest mid-due time and its session.
			// nextAlarmFarther tracks the earliest due time beyond the margin, and it starts high
			// so that Math.min adopts the first real value.
			long nextAlarm = -1l, alarmDate = Long.MAX_VALUE, nextAlarmFarther = 33000000000000l, currentTime = System.currentTimeMillis();
			for(int idx = 0; idx < activeSessions.size(); idx++) {
				final SessionWrapper sw = activeSessions.valueAt(idx);
				long midDue = sw.getMidDue();
				
				// A session whose mid-due time is below debugDelay_ is skipped entirely: it gets
				// no timer and is not an alarm candidate. A stopwatch with no mid events is exempt
				// only from the non-zero assertion.
				if (midDue >= debugDelay_) {
					if (!"st_stopwatch".equals(sw.getSessionType()) || sw.getPb().getMidEventCount() > 0) {
						DebugUtils.assertWithMessage(midDue != 0L, "%s", sw);
					}

					if (alarmDate > midDue) {
						nextAlarm = sw.getStartTime();
						alarmDate = midDue;
					}

					// Only due times beyond a margin count toward the broadcast alarm: 60 s while
					// DebugUtils.screenOn is set, 2 s otherwise. Nearer due times rely only on
					// the in-process session timer posted below.
					if (midDue > currentTime + (DebugUtils.screenOn ? 60l * 1000l : 2l * 1000l)) {
						nextAlarmFarther = Math.min(nextAlarmFarther, midDue);
					}
					
					// Every qualifying active session is handed to BackgroundHandler with its
					// mid-due time. This includes sessions too near to count for the broadcast
					// alarm.
					BackgroundHandler.postWithDelay(sw, midDue, true);
				}
			}
			
			nextAlarmSessionId = nextAlarm;

			final android.support.v4.util.LongSparseArray<SessionWrapper> inactiveSessions = SessionCache.getInactiveSessions();
			
			// inactive sessions get no timer, only their pending alerts
			for(int idx = 0; idx < inactiveSessions.size(); idx++) {
				// Any earlier BackgroundHandler post for an inactive session is cancelled first.
				// The alert is added only when the state lies in 24 through 34, inclusive.
				BackgroundHandler.cancel(inactiveSessions.valueAt(idx));
				if (inactiveSessions.valueAt(idx).getState() >= 24 && inactiveSessions.valueAt(idx).getState() <= 34
						&& inactiveSessions.valueAt(idx).hasPendingAlert()) {
					AdapterAlertsSw.addAlert(inactiveSessions.valueAt(idx));
				}
			}

			// Cancelling before scheduling leaves at most one broadcast alarm under this id, and
			// none when no due time falls inside the window.
			CompatHelper.cancelAlarm(intent, TimingConfig.quaternaryId);

			// The window is strictly after now and under now plus 5256000000, and the alarm fires
			// 2000 early. Example with now=1,000,000, screen off and two mid-due times, 1,001,500
			// and 1,010,000: both are posted, nextAlarmSessionId is the first session, only
			// 1,010,000 exceeds 1,002,000, and the alarm is set for 1,008,000.
			if (nextAlarmFarther > currentTime && nextAlarmFarther < 5256000000L + currentTime) {
				CompatHelper.scheduleBroadcast(nextAlarmFarther - 2000L, intent, TimingConfig.quaternaryId, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		// The checks from here on only assert or log. With no next session, every active entry
		// must be in one of the listed states. Otherwise the database must hold a latest session
		// and be non-empty.
		if (SessionCache.nextAlarmSessionId == -1l) {
			if (SessionCache.countActive() > 0) {
				final android.support.v4.util.LongSparseArray<SessionWrapper> active3 = SessionCache.getActiveSessions();
				for(int idx = 0; idx < active3.size(); idx++) {
					DebugUtils.assertWithMessage(active3.valueAt(idx) != null , "%s", active3);

					DebugUtils.assertWithMessage(
							active3.valueAt(idx).getState() == 40 || active3.valueAt(idx).getState() <= 38
							|| active3.valueAt(idx).getState() == 52
							|| active3.valueAt(idx).getState() == 49
							|| active3.valueAt(idx).getState() == 47
							|| active3.valueAt(idx).getState() == 44
							|| active3.valueAt(idx).getState() == 46
							, "%s", active3.valueAt(idx));
				}
			}
		}
		else {
			DebugUtils.assertWithMessage(SessionDatabase.getInstance().getLatestSession(false) != null , " null?? ");
			if (!Debug.isDebuggerConnected()) {
			}
			DebugUtils.assertCondition(!SessionDatabase.getInstance().isEmpty());
		}
		
		final android.support.v4.util.LongSparseArray<SessionWrapper> inactiveSessions = SessionCache.getInactiveSessions();
		for(int idx = 0; idx < inactiveSessions.size(); idx++) {
			final SessionWrapper sw = inactiveSessions.valueAt(idx);
			DebugUtils.assertWithMessage(sw.isInactive(), "what is it doing in inactive list?? %s", sw);
		}
		
		final android.support.v4.util.LongSparseArray<SessionWrapper> activeSessions2 = SessionCache.getActiveSessions();
		for(int idx2 = 0; idx2 < activeSessions2.size(); idx2++) {
			final SessionWrapper sw = activeSessions2.valueAt(idx2);
			// An active-list entry that no longer reports isActive is logged through
			// logCrashFormat, not asserted, so the method finishes either way.
			if (!sw.isActive()) {
				DebugUtils.logCrashFormat("what is it doing in active list?? %sw", sw);
			}
		}
	}
	
	public static PBL.UxCall.Builder buildUxCallEvent(final SessionEvent event, final long timeOfEvent, final int actionType) {
		
		// Fills in the user action 4, the event's session and operation ids, the event type
		// actionType and the timestamp. The builder is returned unbuilt, so callers can still add
		// fields.
		PBL.UxCall.Builder uxCallPb = PBL.UxCall.newBuilder()
				.setUserAction(4)
				.setSessionId(event.getSessionId())
				.setOperationId(event.getOperation().getOperationId())
				.setEventType(actionType);

		// Action type 2 only logs and changes nothing in the builder.
		if (2 == actionType) {
			DebugUtils.logCrashFormat("todo, open a selector to select snooze duration" );
		}
		
		uxCallPb.setTimestamp(timeOfEvent);
		
		final SessionWrapper sw = event.getSession();
		final long nextDue = sw.getDueTime();
		// The current due time is the event time plus the operation's snooze duration. For
		// example, timeOfEvent 10,000 and snooze 300,000 give currentDue 310,000 and dueLength
		// 300,000, which is the equality the closing assertion checks. The next due time comes
		// from the session, and the cycle number is the floor.
		final long currentDue = timeOfEvent + event.getOperation().getSnoozeDuration();
		final long dueLength = currentDue - timeOfEvent;
		
		final long sessionFloor = sw.getCycleNumber();

		final PBL.SessionCapsule.Builder capsule = PBL.SessionCapsule.newBuilder();
		SessionWrapper.fillCapsuleTimes(capsule, timeOfEvent, nextDue, timeOfEvent, dueLength, currentDue, currentDue, sessionFloor);			
					
		uxCallPb.setSessionCapsule(capsule);

		DebugUtils.assertWithMessage(dueLength == event.getOperation().getSnoozeDuration(), "WTF?? %s != %s", event, dueLength);
		return uxCallPb;
	}
	
	public static int countActive() {
		return activeSessions.size();
	}
	
	/**
	 * @return the activeSessions
	 */
	public static android.support.v4.util.LongSparseArray<SessionWrapper> getActiveSessions() {
		// This returns the live cache array, which the methods in this class iterate and mutate
		// directly. Changes made through it alter the cache itself.
		return activeSessions;
	}
	
	public static SessionModel getEditingSession() {
		return editingSession;
	}

	/**
	 * @return the inactiveSessions
	 */
	public static android.support.v4.util.LongSparseArray<SessionWrapper> getInactiveSessions() {
		return inactiveSessions;
	}

	/**
	 * @return the instance
	 */
	public static SessionCache getInstance() {
		return instance;
	}	
	
	/**
	 * Among active sessions in a repeating state, the one with the smallest due time is returned.
	 * On a tie the earlier index is kept, and null is returned when none qualify.
	 */
	public static SessionWrapper latestActiveSession() {
		final android.support.v4.util.LongSparseArray<SessionWrapper> activeSessions = SessionCache.getActiveSessions();
		SessionWrapper latest = null;
		for(int idx = 0, len = activeSessions.size(); idx < len; idx++) {
			final SessionWrapper sw = activeSessions.valueAt(idx);
			if (sw.isRepeatingState() && (latest == null || latest.getDueTime() > sw.getDueTime())) {
				latest = sw;
			}
		}
		return latest;
	}	
	
	/**
	 * Considers active-list entries that report isActive and a repeating state. A candidate
	 * replaces the current pick when the pick's due time is greater than the candidate's mid-due
	 * time. Returns null when nothing qualifies.
	 */
	public static SessionWrapper findNextDueSession(final long debugDelay_) {
		final android.support.v4.util.LongSparseArray<SessionWrapper> activeSessions = SessionCache.getActiveSessions();

		SessionWrapper closest = null;
		for(int idx = 0, len = activeSessions.size(); idx < len; idx++) {
			final SessionWrapper sw = activeSessions.valueAt(idx);
			if (sw.isActive()) {
				long midDue = sw.getMidDue();

				if (sw.isRepeatingState() && (closest == null || closest.getDueTime() > midDue)) {
					closest = sw;
				}
			}
		}
		return closest;
	}
	
	/**
	 * A wrapper's already loaded model is returned as is. Otherwise the model comes from
	 * getPbSessionForKey and, for SessionWrapper inputs, is stored back on the wrapper so that the
	 * next call returns early. Other SessionInfo types resolve by key on every call.
	 */
	public static SessionModel getPbForSession(final SessionInfo sw) {
		
		DebugUtils.assertNotNull(sw);
		
		final SessionModel pbWrapper;
		final SessionWrapper session;
		if (sw instanceof SessionWrapper) {
			session = (SessionWrapper) sw;
			pbWrapper = session.getPb();
			if (pbWrapper != null) {
				return pbWrapper;
			}
		}
		else {
			session = null;
		}
		final SessionModel pbSessionForKey = getPbSessionForKey(sw.getPbKey());
		if (session != null) {
			session.setPbWrapper(pbSessionForKey);
		}
		return pbSessionForKey;
	}
	
	/**
	 * No database access happens here. The order is: the editor model when its own or parent key
	 * matches, then a new model wrapping the record in pbCache, then AppDefaults.newSession. A
	 * record not yet loaded therefore yields defaults rather than stored data.
	 */
	public static SessionModel getPbSessionForKey(final long pbKey) {
		SessionModel pbWrapper;
		if (editingSession != null 
				&& (editingSession.getPbKey() == pbKey || editingSession.getParentPbKey() == pbKey)) {
			pbWrapper = editingSession;
		}
		else {
			final PB.SessionPb cachePb = getCachedPb(pbKey);
			if (cachePb != null) {
				pbWrapper = SessionModel.createPbWInstance_(pbKey, 0l, cachePb);
			}
			else {
				pbWrapper = AppDefaults.newSession(pbKey);
			}
		}
		return pbWrapper;
	}	

	/**
	 * Reads the caches only and never the database, so null means the id is not cached. -99999
	 * returns a new MockSession on each call. Otherwise the pending session is checked first, then
	 * the active list, then the inactive list. cacheSession never puts id -1 in a list, so -1
	 * resolves through pendingSession.
	 */
	public static SessionWrapper getSessionOrNull(final long sid) {
		SessionWrapper sessionWrapper;
		if (-99999L == sid) {
			sessionWrapper = new MockSession();
		}
		else {
			DebugUtils.assertWithMessage(sid == -1L || sid > 0, "illegal sid: %d", sid);
			if (-1L == sid) {
				Log.i("Zm", "getSessionOrNull: in editor");
			}
			if (pendingSession != null && sid == pendingSession.getStartTime()) {
				sessionWrapper = pendingSession;
			}
			else if (activeSessions == null || activeSessions.indexOfKey(sid) < 0) {
				if (inactiveSessions.indexOfKey(sid) >= 0) {
					DebugUtils.assertCondition(inactiveSessions.get(sid) != null);
					if(inactiveSessions.get(sid).getSessionType().equals("st_stopwatch")) {
						DebugUtils.assertWithMessage(inactiveSessions.get(sid) instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", inactiveSessions.get(sid));
					}
					sessionWrapper = inactiveSessions.get(sid);
				}
				else {
					sessionWrapper = null;
				}
			}
			else {
				DebugUtils.assertCondition(activeSessions.get(sid) != null);
				if(activeSessions.get(sid).getSessionType().equals("st_stopwatch")) {
					DebugUtils.assertWithMessage(activeSessions.get(sid) instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", activeSessions.get(sid));
				}
				sessionWrapper = activeSessions.get(sid);
			}
		}

		return sessionWrapper;
	}	
	
	/**
	 * checkThread(false) is asserted first. requestPb moves calls made on thread kind 1 to
	 * BackgroundHandler before reaching here. A cache hit is delivered at once. A miss reads the
	 * database and caches the result, and both misses end with onTimeout and null.
	 */
	public static PB.SessionPb loadPb(final long sessionPBKey, final com.melretia.SessionCallback callback) {

		SessionUtil.checkThread(false);

		boolean isReady = callback != null && callback.isReady();

		PB.SessionPb sessionPB = pbCache.get(sessionPBKey);
		if (sessionPB == null) {
			// Key 0 has no pbCache entry of its own. It resolves to the editor's original or built
			// record when the editor's parent key is 0.
			if (sessionPBKey == 0L) {
				if (editingSession != null
						&& editingSession.getParentPbKey() == sessionPBKey) {
					sessionPB = editingSession.getOrigPbOrBuilt();
				}
			}
		}

		// Only callbacks reporting isReady receive a model. The editor model is used when its
		// parent key equals the requested key.
		SessionModel pb2 = isReady ? (editingSession != null && editingSession.getParentPbKey() == sessionPBKey)
				? (editingSession) : null : null;

		// Otherwise a ready callback gets a model built from the cached or database record. A
		// database miss here calls onTimeout and returns null before delivery. A hit is stored in
		// pbCache.
		if (isReady && pb2 == null) {
			PB.SessionPb cachedPb = getCachedPb(sessionPBKey);

			if (cachedPb == null) {
				cachedPb = SessionDatabase.getInstance().getSessionPb(sessionPBKey);
				if (cachedPb == null) {
					callback.onTimeout(sessionPBKey);
					DebugUtils.logCrashFormat("check this out.. missing pbKey:%s", sessionPBKey);
					return null;
				}
				else {
					cachePb(sessionPBKey, cachedPb);
				}
			}
			pb2 = SessionModel.createPbWInstance_(sessionPBKey, 0l, cachedPb);
		}

		if (sessionPB != null) {
			if (!isReady) {
				DebugUtils.assertWithMessage(sessionPB instanceof PB.SessionPb, "builder is not allowed, %s", sessionPB);
				DebugUtils.assertWithMessage(sessionPBKey != 0l, "Where is the key?, %s", sessionPB);
			}
			
			if (callback != null) {
				DebugUtils.assertWithMessage(!isReady || pb2 != null, "%s but %s", isReady, callback);
				deliverOnThread(callback, sessionPBKey, sessionPB, pb2);
			}
			return sessionPB;
		}

		sessionPB = SessionDatabase.getInstance().getSessionPb(sessionPBKey);
		DebugUtils.assertWithMessage(sessionPB != null, "%d pb not in db!! ", sessionPBKey);

		if (sessionPB == null) {
			DebugUtils.logCrashFormat("?? %s", sessionPBKey);
			// Keys above 5 fail at once. Keys 5 and below flush the database, look in pbCache
			// again, and deliver only if the entry has appeared there.
			if (sessionPBKey > 5) {
				if (callback != null) {
					callback.onTimeout(sessionPBKey);
				}
				return null;
			}
			else {
				SessionDatabase.getInstance().flush();
				sessionPB = pbCache.get(sessionPBKey);
				if (sessionPB == null) {
					if (callback != null) {
						callback.onTimeout(sessionPBKey);
					}
					return null;
				}
				else {
					if (callback != null) {
						deliverOnThread(callback, sessionPBKey, sessionPB, pb2);
					}
				}
			}
		}
		else {
			DebugUtils.assertWithMessage(sessionPB != null, "wtf? no pb? ");

			// Caching the fresh record means the next requestPb for this key takes the cache-hit
			// branch and skips the database.
			cachePb(sessionPBKey, sessionPB);
			
			if (pb2 == null && isReady) {
				pb2 = SessionModel.createPbWInstance_(sessionPBKey, 0l, sessionPB);
			}
		
			if (callback != null) {
				deliverOnThread(callback, sessionPBKey, sessionPB, pb2);
			}
		}

		DebugUtils.assertCondition(sessionPB != null);

		// Every operation id referenced by the record's end, start and mid events must resolve
		// through OperationsHelper. The start event is checked only when an end event exists.
		if (sessionPB != null && sessionPB.hasEndEvent()) {
			DebugUtils.assertCondition(OperationsHelper.getOperation(sessionPB.getEndEvent().getOpId()) != null);
			if (sessionPB.hasStartEvent()) {
				DebugUtils.assertCondition(OperationsHelper.getOperation(sessionPB.getStartEvent().getOpId()) != null);
			}
		}

		if (sessionPB.getMidEventCount() > 0) {
			for(PB.EventActionsPb eap : sessionPB.getMidEventList()) {
				DebugUtils.assertCondition(OperationsHelper.getOperation(eap.getOpId()) != null);
			}
		}
		return sessionPB;
	}
	
	
	/**
	 * Looks in the map only. A miss returns null and does not load anything.
	 */
	public static PB.SessionPb getCachedPb(final long pbKey) {
		return pbCache.get(pbKey);
	}	
	
	/**
	 * @param sessionPBKey
	 * @param callback
	 */
	public static void requestPb(final long sessionPBKey, final com.melretia.SessionCallback callback) {
		// Key 0 is served from the editor model when one is set, then from the pending session's
		// loaded model, and otherwise ends in onTimeout. This branch dereferences callback, so it
		// needs a non-null one.
		if (sessionPBKey == 0l) {
			DebugUtils.assertNotNull(editingSession);
			if (editingSession != null) {
				deliverOnThread(callback, sessionPBKey, editingSession.getOrigPbOrBuilt(), editingSession);
			}
			else {
				DebugUtils.logCrashFormat("no zero pb in cache. can I try fallback to sw? %s,(%s)", (pendingSession != null && pendingSession.hasPb() && pendingSession.getPb() != null), pendingSession);
				if (pendingSession != null && pendingSession.hasPb() && pendingSession.getPb() != null) {
					final SessionModel pbSession = pendingSession.getPb();
					deliverOnThread(callback, sessionPBKey, pbSession.getOrigPbOrBuilt(), pbSession);
				}
				else {
					callback.onTimeout(sessionPBKey);
				}
			}
		}
		else if (!pbCache.containsKey(sessionPBKey)) {
			// On a cache miss, loadPb runs on BackgroundHandler when the caller is on thread kind
			// 1, and inline on any other thread kind.
			if (1 == SessionUtil.getThreadKind()) {
				BackgroundHandler.post( new Runnable() { public void run() {
					loadPb(sessionPBKey, callback);
				}});
			}
			else {
				loadPb(sessionPBKey, callback);
			}
		}
		else {
			// On a cache hit, the model is the one found by findPbSessionByKey, or a new model
			// over the cached record when none is found. A null callback leaves nothing delivered.
			SessionModel pbSession = findPbSessionByKey(sessionPBKey);
			pbSession = (pbSession == null) ? 
					SessionModel.createPbWInstance_(sessionPBKey, 0l, pbCache.get(sessionPBKey)) 
					:
					pbSession;
			if (callback != null) {
				deliverOnThread(callback, sessionPBKey, pbCache.get(sessionPBKey), pbSession);
			}
		}
	}

	/**
	 * @param sessionId
	 * @param callback
	 */
	public static void fetchSession(final long sessionId, final SessionCallback callback) {
		// Id -99999 calls onFound with a new MockSession and needs a non-null callback. Cached
		// sessions are reported on the caller's thread. Misses go to findSession, posted to
		// BackgroundHandler from thread kind 1, so onFound or onNotFound then arrive on that
		// thread.
		if (-99999L == sessionId) {
			callback.onFound(new MockSession());
			return;
		}
		
		SessionWrapper restoreSession;
		restoreSession = getSessionOrNull(sessionId);
		if (restoreSession != null) {
			DebugUtils.assertCondition(restoreSession.getPb() != null);
			
			if(restoreSession.getSessionType().equals("st_stopwatch")) {
				DebugUtils.assertWithMessage(restoreSession instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", restoreSession);
			}
			if(restoreSession.getSessionType().equals("st_from_time")) {
				DebugUtils.assertWithMessage(restoreSession instanceof TimedSession, "supposed to be FTSW instance: %s", restoreSession);
			}
			
			if (callback != null) {
				callback.onFound(restoreSession);
			}
		}
		else {
			if (SessionUtil.getThreadKind() == 1) {
				BackgroundHandler.post( new Runnable() { public void run() {
					findSession(sessionId, callback);
				}});
			}
			else {
				findSession(sessionId, callback);
			}
		}
	}	
	
	/**
	 * Runs synchronously. On a cache miss it reads the database on the current thread, and an id
	 * absent there throws IllegalStateException after the active list is logged. Active results
	 * join the active list and send message 250 with delay 200, while inactive results are
	 * returned uncached.
	 */
	public static SessionWrapper getOrCreateSession(final long sid) {

		SessionWrapper session2 = null;
		if (-99999L == sid) {
			session2 = new MockSession();
		}
		else {
			session2 = getSessionOrNull(sid);
			if (session2 != null) {
				if (sid == -1L && (session2.getState() == 31 || session2.getState() == 41)) {
					DebugUtils.logCrashFormat("idle & snooze = wrong" );
				}
				if(session2.getSessionType().equals("st_stopwatch")) {
					DebugUtils.assertWithMessage(session2 instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", session2);					
				}
				if(session2.getSessionType().equals("st_from_time")) {
					DebugUtils.assertWithMessage(session2 instanceof TimedSession, "supposed to be FTSW instance:%s ", session2);
				}
				
				DebugUtils.assertWithMessage(session2.getStartTime() == sid, "sessionId=%s, but sw=%s", sid, session2);
			}
			else {
				SessionUtil.checkThread(false);
				session2 = SessionDatabase.getInstance().getSessionById(sid);

				if (session2 == null) {
					DebugUtils.logCrash();
					android.util.Log.w("Zm", "activeSessions size=" + activeSessions.size() + " @0=" + activeSessions.valueAt(0));
					android.util.Log.w("Zm", activeSessions.toString());
					
					throw new IllegalStateException("requested an unexisting session " + sid);
				}
				else if (session2.isActive()) {
					DebugUtils.assertWithMessage(session2.getStartTime() >= 0, "almost added negative sid to activeSessions list!");
					inactiveSessions.remove(session2.getStartTime());
					DebugUtils.assertWithMessage(session2.isActive(), "%s", session2);
					activeSessions.put(session2.getStartTime(), session2);
					final long delay = 200l;
					SessionUtil.sendSessionMessage(250, null, delay);
				}
				if (-1L == sid) {
					DebugUtils.assertWithMessage(!session2.isSnoozing(), "%s", session2);
				}
				
				if(session2.getSessionType().equals("st_stopwatch")) {
					DebugUtils.assertWithMessage(session2 instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", session2);
				}
				if(session2.getSessionType().equals("st_from_time")) {
					DebugUtils.assertWithMessage(session2 instanceof TimedSession, "supposed to be FTSW instance: %s", session2);
				}
			}
		}
		return session2;
	}
	
	public static boolean hasActiveSessions() {
		return activeSessions != null && activeSessions.size() > 0;
	}
	
	/**
	 * @param sid
	 * @return
	 */
	public static boolean isCached(final long sid) {
		// Counts the pending session as cached, unlike isInLists, which checks only the two lists.
		return activeSessions.indexOfKey(sid) >= 0 || inactiveSessions.indexOfKey(sid) >= 0 || (pendingSession != null && pendingSession.getStartTime() == sid);
	}
	
	public static boolean hasPb(final long pbKey) {
		return pbCache.containsKey(pbKey);
	}
	
	public static boolean isInLists(final long sid) {
		return activeSessions.indexOfKey(sid) >= 0 || inactiveSessions.indexOfKey(sid) >= 0;
	}
	
	/**
	 * Example: one active session with start time 100 and pb key 7, no inactive sessions and label
	 * L give ACTIVE[, a marker character, 100, a second marker, 7 and a space, then ]
	 * INACTIVE[-]L. Inactive entries also show null#index for null values, and after ! they show
	 * the model's pb key when it differs from the wrapper's.
	 */
	public static void dumpState(final String label) {
		final StringBuilder sb = DebugUtils.obtainBuilder();
		int len = activeSessions.size();
		boolean first = true;
		sb.append("ACTIVE[");
		if (len == 0) {
			sb.append("-]");
		}
		else {
			for(int i = 0; i < len; i++) {
				if (first) {
					first = false;
				}
				else {
					sb.append("; ");
				}
				sb.append("\u222e").append(activeSessions.valueAt(i).getStartTime());
				sb.append("\u26b7").append(activeSessions.valueAt(i).getPbKey());
				sb.append(" ");
			}
			sb.append(']');
		}

		first = true;
		len = inactiveSessions.size();
		sb.append(" INACTIVE[");
		if (len == 0) {
			sb.append("-]");
		}
		else {
			for(int i = 0; i < len; i++) {
				if (first) {
					first = false;
				}
				else {
					sb.append("; ");
				}
				SessionWrapper session = inactiveSessions.valueAt(i);
				sb.append("\u222e").append(session == null ? ("null#" + i) :  session.getStartTime());
				if (session != null) { 
					sb.append("\u26b7").append(session.getPbKey());
					if (session.getPb() != null && session.getPbKey() != session.getPb().getPbKey()) {
						sb.append("!\u26b7").append(session.getPb().getPbKey());
					}
				}
			}
			sb.append("] ");
		}
		sb.append(label);
		// Written to the Crashlytics log at DEBUG level with tag Zm. The builder comes from the
		// DebugUtils pool and must be released after use.
		Crashlytics.log(android.util.Log.DEBUG, "Zm", sb.toString());
		DebugUtils.releaseBuilder(sb);
	}	

	public static void reloadFromDb(Context context) {
		// The database is read before taking the lock. Inside the lock only the active list is
		// cleared, and inactive entries are put by key, which replaces any entry with the same
		// start time.
		final android.support.v4.util.LongSparseArray<SessionWrapper> list = SessionDatabase.getInstance().getAllSessions();
		
		// String literals are interned, so this literal is one monitor shared with prepareSession
		// and updateCacheOnStateChange.
		synchronized("Zm") {
			long currentTime = System.currentTimeMillis();
			activeSessions.clear();
			for(int pos = 0; pos < list.size(); pos++) {
				SessionWrapper session2 = list.valueAt(pos);
				DebugUtils.assertWithMessage(session2.getStartTime() != -99999L, "%s", session2);
				DebugUtils.assertWithMessage(session2.getStartTime() != -1L, "%s", session2);
				DebugUtils.assertWithMessage(session2.getStartTime() != -3L, "%s", session2);
				
				// Active sessions whose due time is still ahead join the active list. Sessions in
				// state 47 are run at once and not cached. Auto-state sessions join the active
				// list regardless of their due time.
				if (session2.isActive() && session2.getDueTime() > currentTime) {
					DebugUtils.assertWithMessage(list.keyAt(pos) >= 0, "almost added negative sid to activeSessions list!");
					DebugUtils.assertWithMessage(session2.isActive(), "%s", session2);
					activeSessions.put(list.keyAt(pos), session2);
				}
				else if(session2.getState() == 47) {
					session2.run();
				}
				else if(session2.isAutoState()) {
					activeSessions.put(list.keyAt(pos), session2);
				}
				else {
					// A session with no actionables but a due or mid-due time gets its schedules
					// rebuilt from its start time. If it still has none, it is dropped from both
					// lists.
					if (session2.getActionables().size() == 0 && (session2.getDueTime() > 0 || session2.getMidDue() > 0)) {
						session2.rebuildSchedules(session2.getStartTimeValue(), true);
						if (session2.getActionables().size() == 0) {
							continue;
						}
					}
					inactiveSessions.put(list.keyAt(pos), session2);
					AdapterAlertsSw.addAlert(session2);
				}
			}
		}
	}
	
	/**
	 * @param extras
	 * @param callback
	 */
	public static void restoreSession(final Bundle extras, final SessionCallback callback) {

		final long sessionId = extras.getLong("sid");

		// Bundle.getLong returns 0 for a missing key, so a Bundle without sid is passed to
		// fetchSession with id 0. Only -1 takes the rebuild path.
		if (sessionId != -1L) {
			fetchSession(sessionId, callback);
		}
		else {
			final long interval = extras.getLong("int");
			final long parentId = extras.getLong("sidParent");
			final long pbKey = extras.getLong("pbkey");
			final long pbParentKey = extras.getLong("pbParentKey");

			// The pending session is reused only when the timer id, pb key and interval all match
			// the saved values. Otherwise it is discarded, so a later getSessionOrNull(-1) returns
			// null.
			if (pendingSession != null) {
				if (pendingSession.getTimerId() == parentId 
						&& pendingSession.getPbKey() == pbKey  
						&& pendingSession.getInterval() == interval) {
					callback.onFound(pendingSession);
					return;
				}
				else {
					pendingSession = null;
				}
			}
			
			// A saved parent id causes a fetch of the parent, and the callback receives a spawned
			// copy carrying the saved interval, never the parent itself. When the parent is
			// missing, only a log is written and the callback is not called.
			if (parentId > 0) {
				fetchSession(parentId, new SessionCallback() {
					@Override
					public void onFound(SessionWrapper sw) {
						sw = sw.spawnCopy();
						DebugUtils.assertWithMessage(sw.getInterval() != interval, "already set - can remove following set. %s", sw);
						sw.setInterval(interval);
						callback.onFound(sw);
					}
					
					@Override
					public void onNotFound(long sid) {
						DebugUtils.logCrashFormat("%d", sid);
					}
				});
			}
			else if (pbKey > 0 || hasPb(pbKey)) { 				
				PB.SessionPb pb = getCachedPb(pbKey);
				DebugUtils.assertCondition(pb != null);
				
				SessionWrapper sw;
				if(pb != null && pb.getSessionType().equals("st_stopwatch")) {
					sw = new StopwatchSession2(pbKey);
				}
				else if(pb != null && pb.getSessionType().equals("st_from_time")) {
					sw = new TimedSession(pbKey);
				}
				else if(pb != null && pb.getSessionType().equals("st_yearly")) {
					sw = new SessionWrapper(pbKey);
				}
				else {
					sw = new SessionWrapper(pbKey);
				}
				
				sw.setInterval(interval);
				sw.setTimerId(parentId);
				callback.onFound(sw);
			}
			else if (pbParentKey > 0) {
				// The parent record is requested with priority 2 and isReady false. The callback
				// therefore gets no model and runs on BackgroundHandler unless the call is already
				// on that thread kind, and the new wrapper gets id 0.
				requestPb(pbParentKey, new com.melretia.SessionCallback() {
					@Override
					public void onSessionUpdate(long sessionId, PB.SessionPb pb, SessionModel pbSession) {
						// The record's builder yields a model with key 0 and parent pbParentKey,
						// which the assertion expects to be editable.
						pbSession = SessionModel.createPbWInstance_(0l, pbParentKey, pb.toBuilder());
						DebugUtils.assertWithMessage(pbSession.isEditable(), "zero id and uneditable? %s", pbSession);
						if (!SessionCache.hasPb(pbParentKey)) {
							DebugUtils.logCrashFormat("ever happens??");
							SessionCache.cachePb(pbParentKey, pb);
						}
						
						SessionWrapper sw;
						if (pb.getSessionType().equals("st_stopwatch")) {
							sw = new StopwatchSession2(0L);
						}
						else if (pb != null && pb.getSessionType().equals("st_from_time")) {
							sw = new TimedSession(0L);
						}
						else if (pb != null && pb.getSessionType().equals("st_yearly")) {
							sw = new SessionWrapper(0L);
						}
						else {
							sw = new SessionWrapper(0L);
						}
						
						sw.setTimerId(parentId);
						sw.setInterval(interval);
						callback.onFound(sw);
					}					
					@Override
					public boolean isReady() {
						return false;
					}					
					@Override
					public void onTimeout(long sessionId) {
						DebugUtils.logCrashFormat("%d", sessionId);
					}
					@Override
					public int getPriority() {
						return 2;
					}
				});
			}
			else {
				// None of the ids is usable here, so only a log is written and the callback is
				// never called.
				DebugUtils.logCrashFormat("%d / %d / %d", sessionId, parentId, pbKey );
			}
		}
	}
	
	/**
	 * @param savedInstanceState
	 * @param sw
	 */
	public static void saveSession(Bundle savedInstanceState, SessionWrapper sw) {
		// Writes the five longs that restoreSession reads. sw.getPb() must be non-null. sw also
		// becomes the pending session, and getSessionOrNull checks pendingSession first, so the
		// same object is returned for its start time.
		savedInstanceState.putLong("sid", sw.getStartTime());
		savedInstanceState.putLong("sidParent", sw.getTimerId());
		savedInstanceState.putLong("pbkey", sw.getPbKey());
		savedInstanceState.putLong("pbParentKey", sw.getPb().getParentPbKey());
		savedInstanceState.putLong("int", sw.getInterval());
		
		pendingSession = sw;
		DebugUtils.assertWithMessage(isCached(sw.getStartTime()), "Zm missing session %s", sw.getStartTime());
		DebugUtils.assertWithMessage(sw.equals(getSessionOrNull(sw.getStartTime())), "%s != %s", sw, getSessionOrNull(sw.getStartTime()));
	}
	
	public static void prepareSession(final SessionWrapper sw, final long currentTime_) {
		if (!Debug.isDebuggerConnected()) {
			final long currentTime = System.currentTimeMillis();
			// The due time may lie at most 2000 ms in the past. This check is skipped while a
			// debugger is attached, and interval types need a positive interval.
			DebugUtils.assertWithMessage(sw.getDueTime() + 2L * 1000L > currentTime, "due(%d)  <=?? now(%d)? %s", sw.getDueTime(), currentTime, sw); 
		}
		DebugUtils.assertWithMessage(!sw.isIntervalType() || sw.getInterval() > 0, "%s", sw);

		if (sw.isSnoozing()) {
			// For a snoozing session, due minus theoretical start must divide evenly by the
			// interval. For example, start 0, interval 60,000 and due 180,000 pass.
			DebugUtils.assertWithMessage((sw.getDueTime() - sw.getTheoreticalStart()) % sw.getInterval() == 0L, "session length not a multiple of the PBKEY_INTERVAL, %s", sw);
		}
		
		SessionUtil.checkThread(false);
		synchronized ("Zm") {
			boolean appendWhenParentMissing;
			
			// State 44 is saved unchanged with the flag true. Snoozing sessions are forced to
			// state 41 and saved with the flag false. States below 40 move to the record's active
			// state for its repeat type. Other states are saved unchanged with the flag true.
			if (sw.getState() == 44) {
				appendWhenParentMissing = true;
			}
			else if (sw.isSnoozing()) {
				if (sw.getState() != 41) {
					sw.setStateInternal(41, currentTime_, true, false);
				}
				appendWhenParentMissing = false;
			}
			else {
				if (sw.getState() < 40) {
					sw.setStateInternal(sw.getPb().getActiveStateByRepeatType(), currentTime_, true, false);
				}
				appendWhenParentMissing = true;
			}
			
			SessionDatabase.getInstance().saveSession(sw, appendWhenParentMissing);
			
			// After saving, a widget update is sent with id -1 and the session's visuals are
			// reset, still inside the lock.
			TSBgService.sendUpdate(-1L, true);
			sw.resetVisuals();
		}
	}
	
	public static void markObsolete(final Object params, final String text) {
		// params must be a Long, or the cast throws. Id -1 is ignored.
		long sessionId = ((Long)params).longValue();
		if (sessionId != -1L) {
			removeSession(sessionId);
			// The session is removed from the lists first, so this reloads it from the database
			// and throws when it is absent. An active result is put back in the active list.
			SessionWrapper session = getOrCreateSession(sessionId);

			if (session != null) {
				// Only state 36 is marked clicked at the current time, saved and recorded with the
				// ux and obsolete field values. Any other state leaves the session as loaded.
				if (session.getState() == 36) {
					final long currentTime = System.currentTimeMillis();
					session.markClicked(currentTime);
					session.saveIfDirty(false);
					SessionDatabase.getInstance().updateSessionFields("ux", "obsolete", session.getState(), String.valueOf(session.getPbKey()), session.getStartTime(), currentTime, text);
				}
			}
		}
	}
	
	/**
	 * Moves a session between the active and inactive lists when a state change crosses between them.
	 */
	public static void updateCacheOnStateChange(final SessionWrapper session, final int oldState, final int newState, final boolean appendWhenParentMissing) {
		dumpState("updateCacheOnChangingState-->");
		boolean toPaused = CodeChecks.isSpecialSetTwo(newState);
		// Acts only when membership in the CodeChecks.isSpecialSetTwo set changes between the old
		// and new state. For example, old state outside and new state inside gives toPaused true,
		// and the session moves from the inactive list to the active list.
		if (toPaused != CodeChecks.isSpecialSetTwo(oldState)) {
			DebugUtils.assertWithMessage(toPaused != SessionWrapper.isActiveState(oldState), "not supposed to happen here");
			synchronized ("Zm") {
				if (toPaused) {
					// An id -1 session entering the set is not put in a list. The pending slot is
					// cleared instead.
					if (-1L == session.getStartTime()) {
						pendingSession = null;
					}
					else {
						DebugUtils.assertWithMessage(session.getStartTime() >= 0, "almost added negative sid to activeSessions list!");
						inactiveSessions.remove(session.getStartTime());
						DebugUtils.assertWithMessage(session.isActive(), "%s", session);
						activeSessions.put(session.getStartTime(), session);
					}
				}
				else {
					activeSessions.remove(session.getStartTime());
					// A session leaving the set always leaves the active list. It joins the
					// inactive list only when oldState is above 12.
					if (oldState > 12) {
						DebugUtils.assertWithMessage(session.isInactive(), "%s", session);
						inactiveSessions.put(session.getStartTime(), session);
					}
				}
			}
			dumpState("<updateCacheOnChangingState 2");
		}
	}
	
	/**
	 * This is the only instance method and is reached through getInstance. Active sessions whose
	 * expiration is at or before bufferTime and whose state is 40 or above are set to state 22,
	 * stamped with bufferTime.
	 */
	public void expireSessionsBefore(final long bufferTime) {
		for(int idx = 0, len = activeSessions.size(); idx < len; idx++) {
			final SessionWrapper sw = activeSessions.valueAt(idx);
			if (sw.getExpiration() <= bufferTime && sw.getState() >= 40) {
				sw.setStateInternal(22, bufferTime, true, true);
			}
		}
	}	
}
