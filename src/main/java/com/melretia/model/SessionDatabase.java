/*
 * Opens the "cd.db" SQLite database at schema version 7 and owns six table helpers plus a
 * DefaultDataSeeder, sending each public call to one of them. onCreate creates every table and
 * then createTables writes default data and the first-launch time; onUpgrade passes the version
 * pair to each helper. Most public methods get the writable database, call one helper, then call
 * closeIfRequested(false), which leaves the database open. saveSession coordinates storing a
 * session's protobuf and its row, and can finish later in a SessionCache callback when the parent
 * protobuf must be loaded first.
 */
package com.melretia.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.SessionUtil;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.SessionCallback;
import com.melretia.clock.DefaultDataSeeder;
import com.melretia.pb.PB;

import java.util.HashMap;
import java.util.List;

public class SessionDatabase extends SQLiteOpenHelper {
	private static final String TAG = SessionDatabase.class.getSimpleName();
	/**
	 * Lazily creates the single instance with double-checked locking on the TAG string; the field
	 * is volatile and is set only after the stores are built.
	 */
	public static SessionDatabase getInstance() {
		SessionUtil.checkThread(false);
		if (instance == null) {
			synchronized (TAG) {
				if (instance == null) {
					instance = new SessionDatabase(CdApplication.appContext);
				}
			}
		}
		return instance;
	}

	/**
	 * Creates the instance like getInstance, without the thread check, then opens the writable
	 * database so that onCreate or onUpgrade run at this point rather than on first use.
	 */
	public static void initialize() {
		if (instance == null) {
			synchronized (TAG) {
				if (instance == null) {
					instance = new SessionDatabase(CdApplication.appContext);
				}
			}
		}
		instance.getWritableDatabase();
	}

	/**
	 * Also assigned by the constructor, so any SessionDatabase that gets built becomes the shared
	 * instance.
	 */
	private static volatile @Nullable SessionDatabase instance = null; 


	protected @Nullable LogDb pbStore = null;

	private @Nullable EventActionStore eventActions = null;
	private @Nullable OperationDb operations = null;
	private @Nullable SessionDb sessionPbs = null;
	private @Nullable SessionTable counters = null;
	private @Nullable WidgetTable pendingDeletes = null;
	private @NonNull DbSchema clock;

	/**
	 * The version 7 passed to SQLiteOpenHelper is what onUpgrade's newVersion is compared against;
	 * every helper is built here, before any database callback can use it.
	 */
	public SessionDatabase(Context context) {
		super(context, "cd.db", null, 7);
		clock = new DefaultDataSeeder();
		pendingDeletes = new WidgetTable(this);
		counters = new SessionTable();
		pbStore = new LogDb();
		sessionPbs = new SessionDb();
		eventActions = new EventActionStore();
		operations = new OperationDb();
		instance = this;
	}

	/**
	 * All tables are created first, and the seeding in createTables runs after them because it
	 * writes into several of those tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		SessionUtil.checkThread(false);
		pendingDeletes.createTable(db);
		counters.createTable(db);
		pbStore.createTable(db);
		sessionPbs.createTable(db);
		eventActions.createTable(db);
		operations.createTable(db);
		
		createTables(db);	

	}

	/**
	 * Each helper receives the same version pair and handles its own table; the event-action
	 * migration does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		pendingDeletes.onUpgrade(db, oldVersion, newVersion);
		pbStore.onUpgrade(db, oldVersion, newVersion);
		counters.upgradeTable(db, oldVersion, newVersion);
		sessionPbs.migrate(db, oldVersion, newVersion, clock);
		eventActions.migrate(db, oldVersion, newVersion);
		operations.onUpgrade(db, oldVersion, newVersion);		
	}

	/**
	 * Writes default rows through four helpers and stores the current time as the first-launch
	 * preference, so each call, including flush, replaces that stored time.
	 */
	public void createTables(SQLiteDatabase db) {
		pbStore.logCreation(db);
		pendingDeletes.onOpen(db);
		operations.insertDefaults(db);
		eventActions.seedDefaults(db);
		sessionPbs.upgrade(db, clock);
		long firstLaunch = System.currentTimeMillis();
		AppPreferences.getInstance()
				.putLong(AppPreferences.LongPref.date_firstlaunch, firstLaunch);
	}

	/**
	 * Runs the seeding again on the open database; the event-action defaults are deduplicated by
	 * hash.
	 */
	public void flush() {
		createTables(getWritableDatabase());
		closeIfRequested(false);		
	}

	/**
	 * The database is closed only when close is true; every call in this class passes false.
	 */
	private void closeIfRequested(boolean close) {
		if (close) {
			close();
		}
	}

	/**
	 * Picks a path from the pb key and pb dirtiness: key 0 with a clean pb waits for the parent
	 * pb; key 0 with a dirty pb saves it under a new key and relinks related sessions; a nonzero
	 * key with a dirty pb overwrites the stored pb.
	 */
	public void saveSession(SessionWrapper sw, boolean close) {

		final SessionModel spbw = sw.getPb();
		sw.validate();

		if (!sw.isDirty()) {
			Log.e(TAG, "not dirty: " + sw);
		}

		if (sw.hasExpiration()) {
			DebugUtils.assertWithMessage(
					(sw.getExpiration() >= sw.getDueTime()),
					"expiration %d before latest due ..\n %s",
					sw.getExpiration(),
					sw);
		}

		DebugUtils.assertWithMessage(sw.getState() > 0,
				"cannot save state 0: %s", sw);
		if (sw.getState() == 36) {
		}

		SQLiteDatabase db = getWritableDatabase();
		// A negative start time marks a session that has not started yet, and such a session must
		// be dirty.
		boolean newStart = (sw.getStartTime() < 0);

		if (newStart) {
			DebugUtils.assertWithMessage(sw.isDirty(),
					"huh? new start must be dirty %s", sw);
		}

		// The parent pb key must be nonzero here; the method returns early and the row is inserted
		// only in the callback, using the caller's close flag.
		if (sw.getPbKey() == 0) {
			if (!sw.isPbDirty()) {
				DebugUtils.assertWithMessage(
						spbw.getParentPbKey() != 0,
						"pb parent id not set.. %s .. pbw=%s", sw,
						spbw.toShortString());

				// the parent pb is loaded asynchronously; the session is stored once it arrives
				SessionCache.requestPb(spbw.getParentPbKey(),
						new SessionCallback() {

							@Override
							public void onSessionUpdate(long sessionPbKey,
									PB.SessionPb spb, SessionModel spm) {

								sw.setPbWrapper(spm);
								// This insert runs whether or not the session is dirty, unlike the
								// final insert of the synchronous path.
								counters.insertSession(db, sw, close);
							}

							@Override
							public boolean isReady() {
								return true;
							}

							@Override
							public void onTimeout(long pbKey) {
								DebugUtils.logCrash();
							}

							@Override
							public int getPriority() {
								return 2;
							}
						});
				return;
			}

			// psid 0 makes the session store assign a new key; the wrapper is then attached and
			// told about the saved pb so that sw's key matches spbw's, which the next assertion
			// checks.
			saveSessionPb(db, spbw, 0);
			sw.setPbWrapper(spbw);

			PB.SessionPb pb = spbw.getOrigPbOrBuilt();
			sw.onSessionUpdate(sw.getPbKey(), pb, spbw);
			DebugUtils.assertCondition(sw != null);
			DebugUtils.assertCondition(spbw != null);
			DebugUtils.assertWithMessage(sw.getPbKey() == spbw
					.getPbKey(), "%d != %d", sw.getPbKey(), spbw.getPbKey());
			sw.setPbSaved(true);
			
			// A timer id of -1 means no linked timer; any other id is pointed at the newly saved
			// pb key.
			if (sw.getTimerId() != -1) {
				relinkSession(db, sw.getTimerId(), sw.getPbKey());
			}
			
			
			// Session rows whose psid equals this session's start time are relinked to the new pb
			// key as well.
			List<Long> wrappers = counters.getIdsByPsid(db, sw.getStartTime());
			if (wrappers != null && wrappers.size() > 0) {
				for (Long lv : wrappers) {
					relinkSession(db, lv, sw.getPbKey());
				}
			}

			
			
			DebugUtils.assertWithMessage(sw.getPbKey() == spbw.getPbKey(),
					"sw.getPbKeyLock()=%d sw.getSessionPbWrapper().getPbKeyLock()=%d newStart=%s",
					sw.getPbKey(), spbw.getPbKey(), newStart);

		} else if (sw.isPbDirty()) {
			// Overwrites the stored pb under the session's existing key.
			sessionPbs.saveSession(db, spbw, sw.getPbKey());
			sw.setPbWrapper(spbw);
		} else {
			Log.i(TAG, "saveAndCacheSession: pb not dirty: " + sw);
		}

		// A row is inserted only for dirty sessions, and both keys must be nonzero by now.
		if (sw.isDirty()) {
			DebugUtils.assertWithMessage(sw.getPbKey() != 0, "%s", sw);
			DebugUtils.assertWithMessage(spbw.getPbKey() != 0, "%s", sw);
			counters.insertSession(db, sw, close);
		}

		closeIfRequested(false);
	}

	/**
	 * Loads or creates the session through SessionCache and, when its pb key differs from
	 * correctSid, sets the new key and saves it through saveSession. Returns true when the key was
	 * changed.
	 */
	private boolean relinkSession(SQLiteDatabase db, long connectedSid, long correctSid) {
		SessionWrapper sw = SessionCache.getOrCreateSession(connectedSid);
		boolean copy = false;
		if (sw.getPbKey() != correctSid) {
			if (sw != null) {
				sw.setPbKeyAndCache(correctSid);
				saveSession(sw, false);
				copy = true;
			} else {
				copy = counters.updatePbKey(db, connectedSid, correctSid);
			}
		}
		return copy;
	}

	public void setSessionFlag(long pbKey, boolean delete) {
		SQLiteDatabase db = getWritableDatabase();
		counters.deleteSession(db, pbKey, delete);
		closeIfRequested(false);
	}

	/**
	 * Returns the count reported by the session table's deleteByPbKey for this key.
	 */
	public int getStatus(long pbkey) {
		SQLiteDatabase db = getWritableDatabase();
		int countDeleted = counters.deleteByPbKey(db, pbkey);
		closeIfRequested(false);
		return countDeleted;
	}

	public android.support.v4.util.LongSparseArray<SessionWrapper> getAllSessions() {
		SQLiteDatabase db = getWritableDatabase();
		android.support.v4.util.LongSparseArray<SessionWrapper> events = counters
				.getAllOpenSessions(db);
		closeIfRequested(false);
		return events;
	}

	public boolean isEmpty() {
		SQLiteDatabase db = getWritableDatabase();
		boolean hasOpenSessions = counters.hasOpenSessions(db);
		closeIfRequested(false);
		return !hasOpenSessions;
	}

	/**
	 * @param adjustCounter
	 *            passed on to the session table's lookup of the next due session
	 */
	public @Nullable SessionWrapper getLatestSession(boolean adjustCounter) {
		SQLiteDatabase db = getWritableDatabase();
		SessionWrapper next = counters.getNextDueSession(db, adjustCounter);
		closeIfRequested(false);
		return next;
	}

	

	/**
	 * A session of type st_stopwatch is expected to be a StopwatchSession2 instance.
	 */
	public @Nullable SessionWrapper getSessionById(long eventId) {
		SQLiteDatabase db = getWritableDatabase();
		SessionWrapper event2 = counters.getSessionById(db,
				eventId);
		closeIfRequested(false);
		if(event2  != null && 
				event2.getSessionType().equals("st_stopwatch")) {
			DebugUtils.assertWithMessage(event2 instanceof StopwatchSession2,
					"supposed to be PBKEY_STOPWATCH instance: %s", event2);
		}
		return event2;
	}

	public void dumpSessions(StringBuilder sb) {
		SQLiteDatabase db = getWritableDatabase();

		pbStore.appendCreationInfo(db, sb);

		closeIfRequested(false);
	}

	public @Nullable PB.SessionPb getSessionPb(long pbKey) {
		DebugUtils.assertWithMessage(pbKey > 0, "\u26b7%d", pbKey);
		SQLiteDatabase db = getWritableDatabase();
		PB.SessionPb spb = sessionPbs.loadSession(db, pbKey);
		closeIfRequested(false);
		return spb;
	}

	/**
	 * psid 0 asks for a new key; a nonzero psid is expected to come back unchanged. The pb is
	 * cached in SessionCache under the returned key.
	 */
	public long insertSessionPb(
			PB.SessionPb spb, 
			long psid) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		long key = sessionPbs.saveSessionPb(writableDatabase, spb, psid);
		closeIfRequested(false);
		DebugUtils.assertWithMessage(psid == 0 || key == psid, 
				"actual %d != %d", key, psid);

		SessionCache.cachePb(key, spb);

		return key;
	}

	/**
	 * Uses the given database, or opens the writable one when null; afterwards spbm's pb key must
	 * equal a nonzero psid.
	 */
	public void saveSessionPb(@Nullable SQLiteDatabase db, SessionModel spbm, long psid) {
		db  = db == null ? getWritableDatabase() : db;
		sessionPbs.saveSession(db, spbm, psid);
		closeIfRequested(false);
		DebugUtils.assertWithMessage(psid == 0 || spbm.getPbKey() == psid, 
				"actual %d != %d", spbm.getPbKey(), psid);
	}
	
	public AlertOperation saveOperation(@Nullable SQLiteDatabase db, AlertOperation awPb) {
		db = db == null ? getWritableDatabase() : db;
		AlertOperation save = operations.saveOperation(db, awPb, -1);
		closeIfRequested(false);
		return save;
	}

	

	/**
	 * The operation is cached as an AlertOperation only when nothing is cached under the new id
	 * yet.
	 */
	public long insertOperation(PB.OperationPb apb) {
		SQLiteDatabase db = getWritableDatabase();
		long plid = operations.saveOperationPb(db, apb);
		closeIfRequested(false);
		if (!OperationsHelper.isCached(plid)) {
			OperationsHelper.cacheOperation(new AlertOperation(apb, plid));
		}
		return plid;
	}

	

	public PB.OperationPb getOperationPb(long id) {
		SQLiteDatabase db = getWritableDatabase();
		
		PB.OperationPb pb = operations.loadOperation(db, id);
		closeIfRequested(false);
		DebugUtils.assertWithMessage(pb != null,
				"null OperationPb for %d", id);
		return pb;
	}
	
	public AlertOperation getOperation(long id) {
		SQLiteDatabase db = getWritableDatabase();
		PB.OperationPb pb = operations.loadOperation(db, id);
		closeIfRequested(false);
		DebugUtils.assertWithMessage(pb != null,
				"null OperationPb for %d", id);
		return new AlertOperation(pb, id);
	}
	
	
	/**
	 * Requires a positive operation id; the returned wrapper carries the content hash used as the
	 * row key, whether the row was new or already present.
	 */
	public EventActionsWrapper saveEventActions(@Nullable SQLiteDatabase db, PB.EventActionsPb pb) {

		
		DebugUtils.assertWithMessage(
				pb.getOpId() > 0,
				"wtf? %s", pb);
		
		db = db == null ? getWritableDatabase() : db;
		String hash = eventActions.storeEventActions(db, pb);
		closeIfRequested(false);

		return new EventActionsWrapper(pb, hash);
	}

	
	public void clearOperations() {
		SQLiteDatabase db = getWritableDatabase();
		counters.markExpired(db);
		closeIfRequested(false);
	}

	public android.support.v4.util.LongSparseArray<SessionWrapper> getActiveSessions() {
		SQLiteDatabase db = getWritableDatabase();
		android.support.v4.util.LongSparseArray<SessionWrapper> activeSessions = counters.getAllAlertSessions(db);						
		closeIfRequested(false);
		return activeSessions;
	}

	public int getSessionCount() {
		SQLiteDatabase db = getWritableDatabase();
		int alertSessions = counters.countDueSessions(db);
		closeIfRequested(false);
		return alertSessions;
	}

	public Session[] getSessionPbs() {
		SQLiteDatabase db = getWritableDatabase();
		Session[] pbs = sessionPbs.loadAllSessionRows(db);
		closeIfRequested(false);
		return pbs;
	}

	public Session[] getSessionPbRange(int offset, int limit) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		Session[] rows = sessionPbs.loadHistoricSessions(
				writableDatabase, offset, limit);
		closeIfRequested(false);
		return rows;
	}
	

	

	public void deleteSession(long eventId) {
		SQLiteDatabase db = getWritableDatabase();
		counters.resetAlertState(db, eventId);
		closeIfRequested(false);
	}

	/**
	 * midDue must not exceed dueTime before the session's times are written to its row.
	 */
	public void updateSession(SessionWrapper sw, long eventId) {
		SQLiteDatabase db = getWritableDatabase();
		DebugUtils.assertWithMessage(sw.getMidDue() <= sw.getDueTime(), "%s",sw);
		counters.updateTimes(
				db, sw.getStartTime(), sw.getStartTime2(), sw.getMidDue(),
				sw.getCycleNumber(), sw.getDueTime(), eventId);
		closeIfRequested(false);
	}

	public void updateSessionFields(String psid, String title, int type,
			 String regex, long eventInstanceStart,  long eventInstanceEnd, String id) {
		SQLiteDatabase db = getWritableDatabase();
		pbStore.insertEvent(db, psid, title, type, 
				eventInstanceStart, regex, eventInstanceEnd, id);
		closeIfRequested(false);
	}


	public int[] getSessionFlags(long eventId) {
		SQLiteDatabase db = getWritableDatabase();
		int[] eventCounts = counters.getStateCounts(db, eventId);
		closeIfRequested(false);
		return eventCounts;
	}


	/**
	 * include999 is passed on as includeNoEvents, which decides whether anchor 9 events with zero
	 * delta are returned.
	 */
	public List<EventActionsWrapper> getEventActionsFor(
			List<PB.EventActionsPb> pbActionsActions,
			SessionModel spbw, boolean include999
			) {
		SQLiteDatabase db = getWritableDatabase();
		List<EventActionsWrapper> eventAndActions = eventActions.loadEventActions(db, 
				pbActionsActions, spbw, include999);
		closeIfRequested(false);
		return eventAndActions;		
	}

	public void deleteSessionIds(int[] appWidgetId) {
			SQLiteDatabase db = getWritableDatabase();
			pendingDeletes.deleteByIds(db, appWidgetId);
			closeIfRequested(false);
	}

	public void remapSessionIds(int[] id, HashMap<Integer, WidgetState> assumeDeleted) {
			SQLiteDatabase db = getWritableDatabase();
			pendingDeletes.loadWidgets(db, id, assumeDeleted);
			closeIfRequested(false);
	}

	public void removeSession(WidgetState awidgetState) {
		SQLiteDatabase db = getWritableDatabase();
		pendingDeletes.insertWidget(db, awidgetState);				
		closeIfRequested(false);		
	}

	public @Nullable SessionWrapper getSessionWrapper(long pk) {
		SQLiteDatabase db = getWritableDatabase();
		SessionWrapper sw = counters.getFirstSession(db, pk);
		closeIfRequested(false);				
		return sw;
	}

	public com.melretia.model.AlertOperation[] getOperations() {
		SQLiteDatabase db = getWritableDatabase();
		AlertOperation[] pendingOperations = operations.loadAllOperations(db);
		closeIfRequested(false);
		return pendingOperations;
	}

	public boolean hasPendingSessions() {
		SQLiteDatabase db = getWritableDatabase();
		int numberScheduled = counters.countScheduled(db);
		closeIfRequested(false);		
		return numberScheduled > 0;
	}

	/**
	 * Works on a builder copy, so the caller's message is unchanged. Each inline share operation
	 * on the end, start or mid events is saved to the operations table, replaced by its new id,
	 * and cleared, so the stored session refers to operations by id only.
	 */
	public void saveNewSession(PB.SessionPb spb) {
		DebugUtils.assertWithMessage(
				 spb != null,
				"null spb");
		
		PB.SessionPb.Builder spbClone = PB.SessionPb.newBuilder(spb);
		SQLiteDatabase db = getWritableDatabase();

		if (spbClone.hasEndEvent()) {
			PB.EventActionsPb.Builder builder = spbClone
					.getEndEventBuilder();
					
			if (builder.hasShareOperation()) {
				PB.OperationPb abPb = builder.getShareOperation();
				long longId = operations.saveOperationPb(db, abPb );
				builder.setOpId(longId);
				builder.clearShareOperation();
			}
		}
		
		if (spbClone.hasStartEvent()) {
			PB.EventActionsPb.Builder builder = spbClone
					.getStartEventBuilder();
					
			if (builder.hasShareOperation()) {
				PB.OperationPb abPb = builder.getShareOperation();
				long longId = operations.saveOperationPb(db, abPb);
				builder.setOpId(longId);
				builder.clearShareOperation();
			}
		}
		if (spbClone.getMidEventCount() > 0) {
			// getMidEventBuilderList gives builders that change the copy in place, so setting the
			// id here updates the session that is saved next.
			for (PB.EventActionsPb.Builder eb : spbClone.getMidEventBuilderList()) {
				if (eb.hasShareOperation()) {
					PB.OperationPb abPb = eb.getShareOperation();
					long longId = operations.saveOperationPb(db, abPb);
					eb.setOpId(longId);
					eb.clearShareOperation();				
				}
			}
		}

		// Keys 0 mean the session store assigns the pb key on save; interval sessions then take
		// their interval from the time definition's duration and start at the current time.
		SessionModel spbw = SessionModel.createPbWInstance_(0,
				0, spbClone);
		sessionPbs.saveSession(db, spbw, 0);
		SessionWrapper sw = new SessionWrapper(spbw);
		
		if("st_interval".equals(spbw.getSessionType())) {
			sw.setInterval(spbw.getSessionTimeDef().getDurationByFields().getMilliseconds());
			sw.setStartTime(System.currentTimeMillis());
		}
		
		counters.insertSession(db, sw, false);
	}

	public long getMaxId() {
		SQLiteDatabase db = getWritableDatabase();
		long maxId = counters.getNextMidDue(db);
		closeIfRequested(false);	
		return maxId;
	}
	
	/**
	 * Reads the maximum id through the session table's static helper and, unlike the other
	 * methods, does not call closeIfRequested.
	 */
	public long getCounter() {
		SQLiteDatabase db = getWritableDatabase();
		long counter = SessionTable.getMaxId(db);
		return counter;
	}
}
