/*
 * Stores sessions as rows of one SQLite table and turns those rows back into session objects. The
 * SessionColumn enum supplies the column names and types: it builds the CREATE TABLE statement and
 * is concatenated into most queries. Methods that return sessions either take them from
 * SessionCache or build them with readSession. readSession picks the subclass from the pb's
 * session type and caches the result, so a given id maps to one shared object. States are grouped
 * into fixed numeric sets; getStateCounts labels 40,41,44,46,47,49,52 as active and
 * 22,24,30,31,34,38 as alert. Deletes also drop matching cache entries.
 */
package com.melretia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.pb.PB;

import java.util.ArrayList;

public class SessionTable {
	private static final String TAG = SessionTable.class.getSimpleName();
	/**
	 * The table name "sw" is also written literally inside several SQL strings below, so renaming
	 * the table means editing those strings as well as this constant.
	 */
	static final String SESSIONS_TABLE = "sw";

	/**
	 * Used by getAllAlertSessions. Selecting every column is enough for readSession because it
	 * looks up columns by name, not by position.
	 */
	static final String SELECT_ALERTS = "select * from sw where state in (22,24,30,31,34,38);";

	static final String SELECT_BY_ID = "select _id, psid, the_start, mid, num, due, start, interval, expire, state, chts, crts, pbkey from sw where _id=?;";

	/**
	 * Rows in the active set come back newest due first, so getFirstSession's limit of "1" yields
	 * the active session with the largest due.
	 */
	static final String SELECT_ACTIVE_LIMIT = "select _id, psid, start, interval, the_start, mid, num, due, expire, state, chts, crts, pbkey from sw where state in " +
			"(40,41,44,46,47,49,52) order by due desc  limit ?;";

	/**
	 * strftime('%s') gives seconds, so the value is multiplied by 1000 to compare it with the
	 * millisecond mid column. This set holds the alert states plus part of the active set; it
	 * leaves out 49 and 52.
	 */
	static final String COUNT_ACTIVE = "select count(_id) from sw where state in (22,24,30,31,34,38,40,41,44,46,47) and mid<(strftime('%s',CURRENT_TIMESTAMP)*1000);";

	@Deprecated
	private static final String SELECT_ACTIVE_DUE_IDS = "select _id from sw where state>=40 and mid<strftime('%s',CURRENT_TIMESTAMP)*1000" +
			";";

	@Deprecated
	static final String SELECT_INACTIVE_PAGE = "select _id, psid, start, interval, the_start, mid, num, due, expire, state, chts, crts, pbkey from sw where state<" +
			"40 order by start desc " + " limit ?,?;";

	final String UPDATE_TIMES = "update sw set start=?, mid=?, num=?, due=?, chts=? where _id=?;";

	/**
	 * Moves rows in the active set to state 24 once their expire lies before the cutoff, and
	 * stamps chts. markExpired binds the same value to both placeholders.
	 */
	final String UPDATE_EXPIRED = "update sw set state=24,chts=? where state in (40,41,44,46,47,49,52) and expire<?;";

	/**
	 * Constant order is the column order of CREATE TABLE. toString returns the column name, so
	 * constants can be concatenated straight into SQL. A new constant reaches only newly created
	 * tables; existing ones change only through upgradeTable.
	 */
	enum SessionColumn {
		ID("_id", "INTEGER primary key"),
		PSID("psid", "INTEGER"),
		THEORETICAL_START_TS("the_start", "INTEGER"),
		START_TS("start", "INTEGER"),
		INTERVAL("interval", "INTEGER"),
		MID_DUE("mid", "INTEGER"),
		CYCLE_DUE("due", "INTEGER"),
		CYCLE_NUMBER("num", "INTEGER"),
		EXPIRES("expire", "INTEGER"),
		STATE_COL("state", "integer"),
		CHANGED_AT("chts", "integer"),
		CREATION_TS("crts", "integer"),
		COUNT_DESTINATION("dst", "integer"),
		PB_KEY("pbkey", "integer");

		String columnName;
		String columnType;

		SessionColumn(String columnName, String columnType) {
			this.columnName = columnName;
			this.columnType = columnType;
		}

		@Override
		public String toString() {
			return columnName;
		}
	}

	private static final String SELECT_IDS_BY_PSID = "select " + SessionColumn.ID + " from " + SESSIONS_TABLE + " where " + SessionColumn.PSID + "=?;";
	/**
	 * The due>0 test keeps rows whose due is zero or negative out of the count, even though such
	 * values are also in the past.
	 */
	private static final String SELECT_DUE_CYCLES = "select * from " + SESSIONS_TABLE + " where " + SessionColumn.CYCLE_DUE + "<strftime('%s',CURRENT_TIMESTAMP)*1000 " +
            "and " + SessionColumn.CYCLE_DUE + ">0 and " + SessionColumn.STATE_COL + " in (22,24,30,31,34,38" +
            ");";
	/**
	 * abs(pbkey) matches a key stored as either its positive or its negative value, the same pair
	 * that deleteByPbKey removes.
	 */
	String SELECT_STATE_COUNT = "select " + SessionColumn.STATE_COL + ",count(*) as cnt from " + SESSIONS_TABLE + " where abs(" + SessionColumn.PB_KEY + ")=? " +
			"group by " + SessionColumn.STATE_COL + ";";

	/**
	 * Produces "CREATE TABLE sw (_id INTEGER primary key,psid INTEGER,...);". The isFirst flag
	 * puts commas only between column definitions, never before the first.
	 */
	public void createTable(SQLiteDatabase db) {
		Log.d(TAG, "");
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(SESSIONS_TABLE).append(" (");
		boolean isFirst = true;
		for (SessionColumn col : SessionColumn.values()) {
			if (!isFirst) {
				sb.append(',');
			} else {
				isFirst = false;
			}
			sb.append(col.columnName).append(' ').append(col.columnType);
		}
		sb.append(");");
		db.execSQL(sb.toString());
	}

	/**
	 * Handles only the step from 2 to 3; any other version pair leaves the table untouched. The
	 * rename must come before createTable, because the new table reuses the name "sw".
	 */
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL("ALTER TABLE sw RENAME TO stam;");
			createTable(db);
			// Copies rows column by column. The old stts column feeds the new chts column; every
			// other column keeps its name.
			db.execSQL("INSERT INTO " +
					SESSIONS_TABLE + "(" +
					"_id  ,  psid  , the_start, start    , interval   , mid  ,  due , num  ,  expire  ,  state , chts ," +
					"crts ," +
					"dst ,   pbkey " +
                    ") SELECT " +
					"_id  ,  psid  , the_start, start    , interval   , mid  ,  due , num  ,  expire  ,  state , stts ," +
					"crts ," +
					"dst ,   pbkey " +
                    " FROM stam" +
                    ';');
			// The renamed copy is dropped only after every row has been copied into the new table.
			db.execSQL("DROP TABLE stam;");
		}
	}

	/**
	 * A start time of zero or more becomes the row's _id. With CONFLICT_REPLACE, such an insert
	 * overwrites any row that already has that id. When the start time is negative, SQLite assigns
	 * the id and startTimer receives it cast to int. On failure the session stays dirty.
	 */
	public void insertSession(SQLiteDatabase db, SessionWrapper session, boolean registerWithMgr) {
		boolean startTsSpecified = session.getStartTime() >= 0;
		long mid = session.getMidDue();
		ContentValues cv = new ContentValues();
		if (startTsSpecified && session.getStartTime() >= 0) {
			cv.put(SessionColumn.ID.columnName, session.getStartTime());
		}
		cv.put(SessionColumn.CREATION_TS.columnName, session.getCreationTs());
		cv.put(SessionColumn.PSID.columnName, session.getTimerId());
		cv.put(SessionColumn.START_TS.columnName, session.getStartTime2());
		cv.put(SessionColumn.THEORETICAL_START_TS.columnName, session.getTheoreticalStart());
		cv.put(SessionColumn.INTERVAL.columnName, session.getInterval());
		cv.put(SessionColumn.CYCLE_NUMBER.columnName, session.getCycleNumber());
		cv.put(SessionColumn.CYCLE_DUE.columnName, session.getDueTime());
		cv.put(SessionColumn.MID_DUE.columnName, mid);
		cv.put(SessionColumn.EXPIRES.columnName, session.getExpiration());
		cv.put(SessionColumn.STATE_COL.columnName, session.getState());
		cv.put(SessionColumn.CHANGED_AT.columnName, session.getChangeTs());
		cv.put(SessionColumn.PB_KEY.columnName, session.getPbKey());
		// insertWithOnConflict returns the new row id, or -1 on error; only the success path
		// clears the dirty flag.
		long result = db.insertWithOnConflict(SESSIONS_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		if (result < 0) {
			Log.e(TAG, "error inserting session " + session);
		} else {
			if (!startTsSpecified) {
				session.startTimer((int) result, registerWithMgr);
			}
			session.setDirty(false);
		}
	}

    /**
     * A cache hit returns the cached object without reading any further columns. When no pb exists
     * for the row's key, the method returns null, and callers skip that row.
     */
    private static SessionWrapper readSession(final Cursor cursor) {
        final long sessionId = cursor.getLong(cursor.getColumnIndex(SessionColumn.ID.columnName));
        SessionWrapper sw;
        if (SessionCache.isCached(sessionId)) {
            sw = SessionCache.getSessionOrNull(sessionId);
            if (sw != null) {
                return sw;
            }
        }
        final int state = cursor.getInt(cursor.getColumnIndex(SessionColumn.STATE_COL.columnName));
        final int pbKey = cursor.getInt(cursor.getColumnIndex(SessionColumn.PB_KEY.columnName));
        final PB.SessionPb pb = SessionCache.loadPb(pbKey, null);
        if (pb == null) {
            DebugUtils.logCrashFormat("wtf? no pb for key %s", pbKey);
            return null;
        }
        final String sessionType2 = pb.getSessionType();
        // The pb's session type picks the class: "st_stopwatch" gives StopwatchSession2,
        // "st_from_time" gives TimedSession, and anything else gives a plain SessionWrapper. The
        // assertions at the end check the same mapping.
        switch (sessionType2) {
            case "st_stopwatch":
                sw = new StopwatchSession2(pbKey);
                break;
            case "st_from_time":
                sw = new com.melretia.model.TimedSession(pbKey);
                break;
            default:
                sw = new SessionWrapper(pbKey);
        }
        sw.setSessionId2(sessionId);
        sw.setCycleNumber(cursor.getInt(cursor.getColumnIndex(SessionColumn.CYCLE_NUMBER.columnName)));
        final long due = cursor.getLong(cursor.getColumnIndex(SessionColumn.CYCLE_DUE.columnName));
        sw.updateDue(due, false);
        final long exp = cursor.getLong(cursor.getColumnIndex(SessionColumn.EXPIRES.columnName));
        sw.setExpiration(exp);
        final long timerId = cursor.getLong(cursor.getColumnIndex(SessionColumn.PSID.columnName));
        sw.setTimerId(timerId);
        final long chts = cursor.getLong(cursor.getColumnIndex(SessionColumn.CHANGED_AT.columnName));
        sw.setStartTime(cursor.getLong(cursor.getColumnIndex(SessionColumn.START_TS.columnName)));
        sw.setTheoreticalStart(cursor.getLong(cursor.getColumnIndex(SessionColumn.THEORETICAL_START_TS.columnName)));
        sw.setInterval(cursor.getLong(cursor.getColumnIndex(SessionColumn.INTERVAL.columnName)));
        sw.setCreationTs(cursor.getLong(cursor.getColumnIndex(SessionColumn.CREATION_TS.columnName)));
        // The flag is cleared before requestState so that its return value can become the final
        // dirty flag. That value is restored after onTimeAdvance, which overwrites whatever
        // onTimeAdvance did to the flag.
        sw.setDirty(false);
        final boolean dirty = sw.requestState(state, chts);

        final long mid = cursor.getLong(cursor.getColumnIndex(SessionColumn.MID_DUE.columnName));
        // mid is applied after the state is set; the assertion that follows checks that this did
        // not change the due time read from the row.
        sw.onTimeAdvance(mid);
        DebugUtils.assertWithMessage(due == sw.getDueTime(), "%d  is not == %d", due, sw.getDueTime());
        sw.setDirty(dirty);
        // Caching here means later reads of the same id, through any method, return this same
        // instance.
        SessionCache.cacheSession(sw);
        if (sw.isActive()) {
            DebugUtils.assertWithMessage(due == sw.getDueTime(), "%d != %d", due, sw.getDueTime());
            DebugUtils.assertWithMessage(sw.getExpiration()>=sw.getDueTime(), "%d expiration %d before latest due %d", sw.getStartTime(), sw.getExpiration(), sw.getDueTime());
        }
        if (sw.getSessionType().equals("st_stopwatch")) {
            DebugUtils.assertWithMessage(sw instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", sw);
        } else if (sw.getSessionType().equals("st_from_time")){
            DebugUtils.assertWithMessage(sw instanceof TimedSession, "supposed to be FT instance: %s", sw);
        }
        return sw;
    }

	/** Returns the highest session id, or -3 if the table is empty. */
	public static long getMaxId(SQLiteDatabase db) {
		// The count is checked first because max over an empty table yields no value. With count 0
		// the sentinel -3 is returned instead.
		long result = -3;
		Cursor c = db.rawQuery("select count(\" + C.ID + \"),max(" + SessionColumn.ID + ")" + " from " + SESSIONS_TABLE + ';', null);
		if (c.moveToNext()) {
			int size = c.getInt(0);
			if (size > 0) {
				result = c.getLong(1);
			}
		}
		c.close();
		return result;
	}

	/**
	 * Never returns null: an empty result, or a row without a pb, becomes a NoSession. The psId
	 * argument is not used in the query.
	 */
	public SessionWrapper getFirstSession(SQLiteDatabase db, long psId) {
		SessionWrapper session = null;
		Cursor c = db.rawQuery(SELECT_ACTIVE_LIMIT, new String[]{"1"});
		if (c.moveToNext()) {
			session = readSession(c);
		}
		c.close();
        if (session == null) {
            session = new NoSession();
        }
		return session;

	}

    /**
     * Counts both the alert and the active sets, the same states that getAllOpenSessions loads.
     */
    public boolean hasOpenSessions(SQLiteDatabase db) {
        String query = "select count(*) from " + SESSIONS_TABLE + " where " + SessionColumn.STATE_COL +
                " in (22,24,30,31,34,38,40,41,44,46,47,49,52);";
        Cursor c = db.rawQuery(query, null);
        boolean result = false;
        if (c.moveToNext()) {
            result = c.getInt(0) > 0;
        }
        c.close();
        return result;
    }

	/**
	 * scan for next due session.
	 *
	 * @param db
	 * @param excludeOverdue if true, only future sessions are fetched.
	 * @return SessionWrapper instance, or null if none is due
	 */
	public SessionWrapper getNextDueSession(SQLiteDatabase db, boolean excludeOverdue) {
		// With excludeOverdue false the lower bound is 0, so overdue mids count too. Otherwise
		// only mids after the current time qualify. Rows at or above the fixed upper bound never
		// qualify. Ascending order with limit 1 returns the earliest mid.
		String qry = new StringBuilder()
				.append("select * from ").append(SESSIONS_TABLE)
				.append(" where ").append(SessionColumn.MID_DUE).append('>')
				.append(excludeOverdue ? System.currentTimeMillis() : 0)
				.append(" and ").append(SessionColumn.MID_DUE).append('<')
				.append(33000000000000L)
				.append(" order by ").append(SessionColumn.MID_DUE).append(" asc limit 1;")
				.toString();
		Cursor c = db.rawQuery(qry, null);
		SessionWrapper sw = null;
		if (c.moveToNext()) {
			sw = readSession(c);
		}
		c.close();
		return sw;
	}

	/**
	 * Cached ids come from getOrCreateSession and skip readSession. The result is keyed by
	 * getStartTime, which the assertion expects to equal the row id.
	 */
	public android.support.v4.util.LongSparseArray<SessionWrapper> getAllOpenSessions(SQLiteDatabase db) {
		String query = "select " + SessionColumn.ID + ", " + SessionColumn.PSID + ", " +
                SessionColumn.THEORETICAL_START_TS + ", " + SessionColumn.MID_DUE + ", " + SessionColumn
                .CYCLE_NUMBER + ", " + SessionColumn.CYCLE_DUE + ", " + SessionColumn.START_TS + ", " +
                SessionColumn.INTERVAL + ", " + SessionColumn.EXPIRES + ", " + SessionColumn.STATE_COL + ", " +
                SessionColumn.CHANGED_AT + ", " + SessionColumn.CREATION_TS + ", " + SessionColumn.PB_KEY +
                " from " + SESSIONS_TABLE + " where " + SessionColumn.STATE_COL +
                " in (22,24,30,31,34,38,40,41,44,46,47,49,52);";
		final android.support.v4.util.LongSparseArray<SessionWrapper> result = new android.support.v4.util.LongSparseArray<>();
		Cursor c = db.rawQuery(query, null);

		while (c.moveToNext()) {
			SessionWrapper sw;
			long sessionId = c.getLong(c.getColumnIndex(SessionColumn.ID.columnName));
			if (SessionCache.isCached(sessionId)) {
				sw = SessionCache.getOrCreateSession(sessionId);
			} else {
				sw = readSession(c);
				if (sw == null) {
					// Rows whose pb cannot be loaded are left out of the result instead of being
					// added as null.
					continue;
				}
                DebugUtils.assertWithMessage(sw.getStartTime() == sessionId, "%s !=? %s", sw.getStartTime(), sessionId);
				SessionCache.cacheSession(sw);
			}
			result.put(sw.getStartTime(), sw);
            DebugUtils.assertWithMessage(sw.getStartTime() != -1, "%s", sw);

		}
		c.close();
		return result;
	}

	/**
	 * Follows the same pattern as getAllOpenSessions, but only over the alert states.
	 */
	public android.support.v4.util.LongSparseArray<SessionWrapper> getAllAlertSessions(SQLiteDatabase db) {
		final android.support.v4.util.LongSparseArray<SessionWrapper> result = new android.support.v4.util.LongSparseArray<>();
		Cursor c = db.rawQuery(SELECT_ALERTS, null);
		while (c.moveToNext()) {
			SessionWrapper sw;
			long sessionId = c.getLong(c.getColumnIndex(SessionColumn.ID.columnName));
			if (SessionCache.isCached(sessionId)) {
				sw = SessionCache.getOrCreateSession(sessionId);
			} else {
				sw = readSession(c);
				if (sw == null) {
					continue;
				}
				DebugUtils.assertWithMessage(sw.getStartTime() == sessionId, "%sw !=? %sw", sw.getStartTime(), sessionId);
				SessionCache.cacheSession(sw);
			}
			result.put(sw.getStartTime(), sw);

		}
		c.close();
		return result;
	}

	/**
	 * Because _id is the primary key, the loop sees at most one row. The result is null when no
	 * row matches or its pb is missing, which trips the final assertion.
	 */
	public SessionWrapper getSessionById(SQLiteDatabase db, long id) {
		DebugUtils.assertWithMessage(id > 0, "%s", id);
		SessionWrapper result = null;
		Cursor cursor = db.rawQuery(SELECT_BY_ID, new String[]{"" + id});
		while (cursor.moveToNext()) {
			result = readSession(cursor);
			if (result == null) {
				continue;
			}
            if (result.getSessionType().equals("st_stopwatch")) {
                DebugUtils.assertWithMessage(result instanceof StopwatchSession2, "supposed to be PBKEY_STOPWATCH instance: %s", result);
            }
            if (result.getSessionType().equals("st_from_time")){
                DebugUtils.assertWithMessage(result instanceof TimedSession, "supposed to be FT instance: %s", result);
            }
        }
		cursor.close();
        if (result!=null && result.isActive()) {
            DebugUtils.assertWithMessage(result.getExpiration()>=result.getDueTime(), "expiration %d before latest due", result.getExpiration());
        }
        DebugUtils.assertWithMessage(result!=null, "%s", id);
		return result;
	}

	/**
	 * Each sum adds up boolean expressions that are 1 or 0, so it counts matching rows. Index 0
	 * counts states up to 16 plus 36 and 50, index 1 the active set, and index 2 the alert set.
	 * Only rows whose pbkey equals pbKey exactly are counted, unlike SELECT_STATE_COUNT.
	 */
	public int[] getStateCounts(SQLiteDatabase db, long pbKey) {
		String query = "select sum(" + SessionColumn.STATE_COL + "<=16 or " + SessionColumn.STATE_COL + "=36 or " + SessionColumn.STATE_COL + "=50) as inactive, sum(" + SessionColumn.STATE_COL + " in (40,41,44,46,47,49,52)) as active, sum(" + SessionColumn.STATE_COL + " in (22,24,30,31,34,38)) as alert  from " + SESSIONS_TABLE + " where " + SessionColumn.PB_KEY + "=?";
		int[] result = new int[3];
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(pbKey)});
		while (cursor.moveToNext()) {
			result[0] = cursor.getInt(cursor.getColumnIndex("inactive"));
			result[1] = cursor.getInt(cursor.getColumnIndex("active"));
			result[2] = cursor.getInt(cursor.getColumnIndex("alert"));
		}
		cursor.close();
		return result;
	}

	/**
	 * The result is the number of rows the cursor holds; when the first move fails, it stays 0.
	 */
	public int countDueSessions(SQLiteDatabase db) {
		long now = System.currentTimeMillis();
		Cursor c = db.rawQuery(SELECT_DUE_CYCLES, null);
		int result = 0;
		if (c.moveToNext()) {
			result = c.getCount();
		}
		c.close();
		return result;
	}

	public void markExpired(SQLiteDatabase db) {
		// The cutoff trails the clock by two seconds. For example, if the clock reads 10000, rows
		// with expire below 8000 are marked, and one expiring at 9000 stays active.
		long time = System.currentTimeMillis() - 2000;
		String arg = "" + time;
		// The update runs through rawQuery, so the cursor is stepped with moveToFirst to make the
		// statement execute before it is closed.
		Cursor cursor = db.rawQuery(UPDATE_EXPIRED, new String[]{arg, arg});
		cursor.moveToFirst();
		cursor.close();
	}

	public void updateTimes(SQLiteDatabase db, long sessionId, long startTime, long midDue, long num, long dueTime, long changeTs) {
		// Arguments follow the placeholder order: start, mid, num, due, chts, and last the _id in
		// the where clause.
		Cursor cursor = db.rawQuery(UPDATE_TIMES, new String[]{Long.toString(startTime), Long.toString
                (midDue), Long.toString(num), Long.toString(dueTime), Long.toString(changeTs), Long.toString(sessionId)});
		cursor.moveToFirst();
		cursor.close();
	}

	/**
	 * Returns false when no row has the given id.
	 */
	public boolean updatePbKey(SQLiteDatabase db, long sessionId, long pbKey) {
		String whereClause = SessionColumn.ID + "=" + sessionId;
		ContentValues cv = new ContentValues();
		cv.put(SessionColumn.PB_KEY.columnName, pbKey);
		int updated = db.update(SESSIONS_TABLE, cv, whereClause, null);
		return updated > 0;
	}

	/**
	 * Counts every row with a positive mid, whatever its state.
	 */
	public int countScheduled(SQLiteDatabase db) {
		Cursor c2 = db.rawQuery("select count(*) from " + SESSIONS_TABLE + " where " + SessionColumn.MID_DUE + ">0;", null);
		int result = 0;
		if (c2.moveToNext()) {
			result = c2.getInt(0);
		}
		c2.close();
		return result;
	}

	public long getNextMidDue(SQLiteDatabase db) {
		// Picks the smallest mid after the current time in milliseconds; if nothing is found, the
		// method returns 0 from the initial value.
		String qry = "select min(" + SessionColumn.MID_DUE + ") from " + SESSIONS_TABLE + " where " + SessionColumn.MID_DUE + " > strftime('%s',CURRENT_TIMESTAMP)*1000;";
		Cursor c = db.rawQuery(qry, null);
		long result = 0;
		if (c.moveToNext()) {
			result = c.getLong(0);
		}
		c.close();
		return result;
	}

	/**
	 * With recursive set, child ids are collected before the parent row is deleted, and each is
	 * then deleted the same way. The cache entry is evicted only when a row was actually removed.
	 */
	public void deleteSession(SQLiteDatabase db, long sessionId, boolean recursive) {
        ArrayList<Long> ids = null;
        if (recursive) {
            ids = getIdsByPsid(db, sessionId);
        }
		int deleted = db.delete(SESSIONS_TABLE, SessionColumn.ID + "=?", new String[]{"" + sessionId});
		if (deleted > 0) {
			SessionCache.evictSession(sessionId);
		}

        if (ids!=null && !ids.isEmpty()) {
            for (long id : ids) {
                // Skips the session's own id, so a row whose psid equals its own _id does not
                // recurse into itself forever.
                if (id!=sessionId) {
                    deleteSession(db, id, recursive);
                }
            }
        }
	}

	public void resetAlertState(SQLiteDatabase db, long now) {
		// Rows in states 30, 31 or 34 whose expire is at or before now return to state 22. Their
		// chts is left unchanged.
		String qry = "update sw set state=22 where state in (30,31,34) and expire<=" + now + " ;";
		db.execSQL(qry);
	}

	public int deleteByPbKey(SQLiteDatabase db, long pbKey) {
		// Both signs of the key go. For example, pbKey 7 deletes rows with pbkey 7 and -7.
		int deleted = db.delete(SESSIONS_TABLE, SessionColumn.PB_KEY + "=? or " + SessionColumn.PB_KEY + "=-?", new String[]{"" + pbKey, "" + pbKey});
		if (deleted > 0) {
			// As in deleteSession, the cache entries go too: the home list reads the cache.
			android.support.v4.util.LongSparseArray<SessionWrapper> inactive = SessionCache.getInactiveSessions();
			// Walking from the end keeps removeAt from shifting entries that have not been visited
			// yet. Only cache entries whose key equals pbKey exactly are removed.
			for (int i = inactive.size() - 1; i >= 0; i--) {
				if (inactive.valueAt(i).getPbKey() == pbKey) {
					inactive.removeAt(i);
				}
			}
		}
		return deleted;
	}

    /** Returns the ids of sessions with the given psid, or null if there are none. */
    ArrayList<Long> getIdsByPsid(final SQLiteDatabase db, long psId) {
        final Cursor cursor = db.rawQuery(SELECT_IDS_BY_PSID, new String[]{"" + psId});
        ArrayList<Long> ids = null;
        while (cursor.moveToNext()) {
            if (ids == null) {
                ids = new ArrayList<>();
            }
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }
}
