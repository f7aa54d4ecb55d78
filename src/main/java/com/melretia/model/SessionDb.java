/*
 * Persists SessionPb messages in the SQLite table "pb", deduplicated by an MD5 hex of the
 * serialized bytes, with label, category, theme and color copied into plain columns so list
 * queries need not parse blobs. saveSession serializes a SessionModel through saveSessionPb, then
 * writes the resulting key back into the model and SessionCache before clearing the dirty flag.
 * loadSession parses one blob by key. loadAllSessionRows and loadHistoricSessions left-join "pb"
 * with the "sw" table described by SessionTable.SessionColumn and map each result row into a
 * lightweight Session. migrate and upgrade hand schema work to DbSchema.
 */
package com.melretia.model;

import static com.melretia.DebugUtils.assertCondition;
import static com.melretia.DebugUtils.assertWithMessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.pb.PB.SessionPb;

import java.util.Arrays;

public class SessionDb {
    private static final String TAG = SessionDb.class.getSimpleName();

    /**
     * Name-plus-type pairs in table column order. Of these, SORT is read here only as an ordering
     * key, and DBG is never written by this class.
     */
    enum SessionColumn {
        ID("_id", "INTEGER primary key"),
        SORT("srt", "INTEGER"),
        CATEGORY("cat", "string"),
        LABEL("label", "string"),
        THEME_NAME("theme", "string"),
        COLOR("color", "INTEGER"),
        MD5("md5", "string"),
        DBG("dbg", "string"),
        PBF_BLOB("pbf", "BLOB");

        final String columnName;
        final String columnType;

        SessionColumn(String name, String type) {
            columnName = name;
            columnType = type;
        }

        @Override
        public String toString() {
            return columnName;
        }
    }

    public SessionDb() {}

    /**
     * Produces "CREATE TABLE pb (_id INTEGER primary key,srt INTEGER,cat string,...,pbf BLOB);",
     * with the first flag keeping a comma off the front.
     */
    public void createTable(SQLiteDatabase database) {
        Log.d(TAG, "");
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append("pb");
        sb.append(" (");
        boolean first = true;
        for (SessionColumn column : SessionColumn.values()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(column.columnName).append(' ').append(column.columnType);
        }
        database.execSQL(sb.append(");").toString());
    }

    /**
     * The upgrade has already run when the version check fires, so an unexpected newVersion is
     * reported but not rolled back.
     */
    public void migrate(SQLiteDatabase database, int oldVersion, int newVersion, DbSchema schema) {
        schema.onUpgrade(database, oldVersion, newVersion);
        // the upgrade is expected to end at version 7
        assertWithMessage(newVersion == 7, "old=%s, new=%s .. supposed to be %s", oldVersion, newVersion, 7);
    }

    /**
     * The single parameter is the row id; only the blob column is selected, so loadSession reads
     * index 0.
     */
    static final String selectBlobQuery = "select " + SessionColumn.PBF_BLOB.columnName + " from " + "pb" + " where " +
            SessionColumn.ID.columnName + "=? ;";

    /**
     * The key is bound as its decimal string. pb stays null when no row matches, the blob is null
     * or parsing fails, and the assertion after closing the cursor reports the key in each of
     * those cases.
     */
    public SessionPb loadSession(SQLiteDatabase database, long key) {
        SessionPb pb = null;
        Cursor cursor = database.rawQuery(selectBlobQuery, new String[]{Long.toString(key)});
        if (cursor.moveToNext()) {
            final byte[] bytes = cursor.getBlob(0);
            if (bytes != null) {
                try {
                    pb = SessionPb.parseFrom(bytes);
                    assertWithMessage(pb != null, "pbKey=\u26b7%d", key);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        assertWithMessage(pb != null, "%s", key);
        return pb;
    }

    /**
     * Order matters: the pb is saved first to obtain its key, then the key is set on the model
     * (with 0L as the second value), the pb is cached under that same key, and only then is the
     * dirty flag cleared.
     */
    public void saveSession(SQLiteDatabase database, SessionModel session, long preferedKey) {
        final SessionPb pb = session.getPbBuilt();
        final long pbKey = saveSessionPb(database, pb, preferedKey);
        session.setPbKey_NoSideEffects(pbKey, 0L);
        SessionCache.cachePb(pbKey, pb);
        session.setDirty(false);
    }

    /**
     * The pb must have a session type. An existing row with identical bytes is reused and
     * preferedKey ignored; otherwise a new row is inserted, at preferedKey unless it is 0, and the
     * new key is returned.
     */
    public long saveSessionPb(SQLiteDatabase database, SessionPb pb, long preferedKey) {
        assertWithMessage(pb.hasSessionType(), "%s", pb);
        final byte[] pbBytes = pb.toByteArray();
        final String md5Hex = SessionUtil.md5Hex(pbBytes);
        long pbKey = findIdByMd5(database, md5Hex);
        if (pbKey <= 0) {
            ContentValues valuesPb = new ContentValues();
            if (preferedKey != 0L) {
                assertCondition(preferedKey != 0L);
                valuesPb.put(SessionColumn.ID.columnName, preferedKey);
            }
            if (pb.hasSessionLabel()) {
                valuesPb.put(SessionColumn.LABEL.columnName, pb.getSessionLabel());
            }
            if (pb.hasCategory()) {
                valuesPb.put(SessionColumn.CATEGORY.columnName, pb.getCategory());
            }
            if (pb.hasThemeAlt()) {
                valuesPb.put(SessionColumn.THEME_NAME.columnName, pb.getThemeAlt());
            }
            // The color column gets 0 when no override color is set, so an inserted row never has
            // NULL there.
            if (pb.hasThemeOverrides() && pb.getThemeOverrides().hasColorSession()) {
                valuesPb.put(SessionColumn.COLOR.columnName, pb.getThemeOverrides().getColorSession());
            } else {
                valuesPb.put(SessionColumn.COLOR.columnName, 0);
            }
            valuesPb.put(SessionColumn.PBF_BLOB.columnName, pbBytes);
            valuesPb.put(SessionColumn.MD5.columnName, md5Hex);
            // With a preferred key, CONFLICT_REPLACE overwrites whatever row already holds that
            // id; a -1 result is sent to logCrashFormat and then returned as the key.
            final long rslt = database.insertWithOnConflict("pb", null, valuesPb, SQLiteDatabase.CONFLICT_REPLACE);
            if (rslt < 0) {
                DebugUtils.logCrashFormat("%s", pb);
            }
            pbKey = rslt;
            assertCondition(pbKey != 0L);
            // An explicit key must come back unchanged, e.g. preferedKey 5 must yield row id 5; an
            // auto-assigned key must be positive.
            if (preferedKey != 0L) {
                assertWithMessage(pbKey == preferedKey, "%d!=%d", pbKey, preferedKey);
            } else {
                assertWithMessage(pbKey > 0, "%s", pbKey);
            }
        }
        return pbKey;
    }

    /**
     * Returns -1L when nothing matches; if several rows share the hash, the last one read wins.
     */
    private long findIdByMd5(SQLiteDatabase database, String md5) {
        String query = "select " + SessionColumn.ID.columnName + " from " + "pb" + " where " + SessionColumn.MD5.columnName + "='" + md5 + "';";
        Cursor cursor1 = database.rawQuery(query, null);
        long pbKey = -1L;
        while (cursor1.moveToNext()) {
            pbKey = cursor1.getLong(0);
        }
        cursor1.close();
        return pbKey;
    }

    /**
     * Returns one Session per result row, ordered by category, sort value and cycle due. The left
     * join keeps every pb row, matching sw rows whose state is in the listed set and whose pb key
     * equals the pb id in absolute value, so a negative sw key also matches. A pb row with two
     * matching sw rows appears twice. Per row, the pb key goes to setLastModified, the sw id to
     * setDuration, the state to setState, the theme to setThemeName and the color to
     * setRepeatCount.
     */
    public Session[] loadAllSessionRows(SQLiteDatabase database) {
        Cursor cursor;
        cursor = database.rawQuery("select p." + SessionColumn.ID + " as pbkey ," + SessionColumn.CATEGORY
                + ",label,s." + SessionTable.SessionColumn.ID + " as sid, " + SessionTable.SessionColumn.STATE_COL + ", " + SessionColumn.THEME_NAME + ", " + SessionColumn.COLOR + ", " + SessionTable.SessionColumn.CYCLE_DUE
                + "  from pb p left join (select * from sw where " + SessionTable.SessionColumn.STATE_COL + " in (22,24,30,31,34,36,38,40,41,44,46,47,49,50,52)"
                + " ) s on abs(s." + SessionTable.SessionColumn.PB_KEY + ")=p." + SessionColumn.ID + " order by " + SessionColumn.CATEGORY + " asc, " + SessionColumn.SORT + " asc,"
                + SessionTable.SessionColumn.CYCLE_DUE + " asc;", null);
        // The array is sized from the cursor count, so every row fills exactly one slot.
        Session sessions[] = new Session[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            sessions[i] = new Session();
            sessions[i].setLastModified(cursor.getLong(cursor.getColumnIndex("pbkey")));
            sessions[i].setCategory(cursor.getString(cursor.getColumnIndex(SessionColumn.CATEGORY.columnName)));
            sessions[i].setLabel(cursor.getString(cursor.getColumnIndex(SessionColumn.LABEL.columnName)));
            sessions[i].setState(cursor.getInt(cursor.getColumnIndex(SessionTable.SessionColumn.STATE_COL.columnName)));
            int columnIndex = cursor.getColumnIndex("sid");
            // "sid" is the fourth selected column, so a found index is above 0.
            assertWithMessage(columnIndex > 0, "%s", Arrays.toString(sessions));
            long sessionK = cursor.getLong(columnIndex);
            sessions[i].setDuration(sessionK);
            sessions[i].setThemeName(cursor.getString(cursor.getColumnIndex(SessionColumn.THEME_NAME.columnName)));
            sessions[i].setRepeatCount(cursor.getInt(cursor.getColumnIndex(SessionColumn.COLOR.columnName)));
            i++;
        }
        cursor.close();
        return sessions;
    }

    /**
     * The SQL is a union of two selects over the same derived table s, which holds each sw pb
     * key's row with its highest state plus every state-50 row with a positive interval. The first
     * select keeps unlabeled pb rows, capped at the 10 latest by start time. The second keeps
     * labeled rows without a cap. Both require a matching sw row with state at most 40 or equal to
     * 50. The result array always has length max, and slots not filled stay null.
     */
    public Session[] loadHistoricSessions(SQLiteDatabase database, int todayCycle, int max) {
        int i = 0;
        String query = "select * from " + "" + " (" +
                "  select p." + SessionColumn.ID + " as pbkey ," + SessionColumn.CATEGORY + "," + SessionColumn.LABEL + ",s." + SessionTable.SessionColumn.ID + " as sid, "
                + SessionTable.SessionColumn.STATE_COL + ", " + SessionColumn.THEME_NAME + ", " + SessionColumn.COLOR + ", " + SessionTable.SessionColumn.CYCLE_DUE + "," + SessionTable.SessionColumn.START_TS + " from pb p " +
                " left join " +
                " (select *, max(" + SessionTable.SessionColumn.STATE_COL + ") as ms from " + "sw" + " where " + SessionTable.SessionColumn.PB_KEY + ">0 group by " + SessionTable.SessionColumn.PB_KEY +
                " union select *, " + SessionTable.SessionColumn.STATE_COL + " as ms from " + "sw" + " where " + SessionTable.SessionColumn.STATE_COL + "=50" + " and " +
                SessionTable.SessionColumn.INTERVAL + ">0 " +
                ") s " +
                " on s.pbkey=p." + SessionColumn.ID +
                "  where " + SessionColumn.LABEL + " is null and s." + SessionTable.SessionColumn.ID + " not null " +
                "  and (" + SessionTable.SessionColumn.STATE_COL + " <=40" + " or " + SessionTable.SessionColumn.STATE_COL + "=50" + ") " +
                "  order by " + SessionTable.SessionColumn.START_TS + " desc limit 10) " +
                "  union " +
                "select p." + SessionColumn.ID + " as pbkey ," + SessionColumn.CATEGORY + "," + SessionColumn.LABEL + ",s." + SessionTable.SessionColumn.ID + " as sid, "
                + SessionTable.SessionColumn.STATE_COL + ", " + SessionColumn.THEME_NAME + ", " + SessionColumn.COLOR + ", " + SessionTable.SessionColumn.CYCLE_DUE + ",start from pb p " +
                " left join  " +
                " (select *, max(" + SessionTable.SessionColumn.STATE_COL + ") as ms from " + "sw" + " where " + SessionTable.SessionColumn.PB_KEY + ">0 group by " + SessionTable.SessionColumn.PB_KEY +
                " union select *, " + SessionTable.SessionColumn.STATE_COL + " as ms from " + "sw" + " where " + SessionTable.SessionColumn.STATE_COL + "=50" + " and " +
                SessionTable.SessionColumn.INTERVAL + ">0 " +
                ") s  " +
                " on s.pbkey=p." + SessionColumn.ID +
                " where " + SessionColumn.LABEL + " not null and s." + SessionTable.SessionColumn.ID + " not null " +
                " and (" + SessionTable.SessionColumn.STATE_COL + " <=40" + " or " + SessionTable.SessionColumn.STATE_COL + "=50" +
                ") order by " + SessionTable.SessionColumn.START_TS + " desc ;";
        // Logs the full query text at info level.
        android.util.Log.i(TAG, "getAllHistoricSessionsWithCategories: " + query);

        // The query fragments rely on these enum column names still being "_id" and "cat".
        assertWithMessage("_id".equals(SessionColumn.ID.columnName), SessionColumn.ID.columnName);
        assertWithMessage("cat".equals(SessionColumn.CATEGORY.columnName), SessionColumn.CATEGORY.columnName);
        Cursor cursor = database.rawQuery(query, null);
        Session sessions[] = new Session[max];
        // Stops once max sessions are kept or the cursor ends; skipped rows do not count toward
        // max.
        while (i < max && cursor.moveToNext()) {
            long sessionKey = cursor.getLong(cursor.getColumnIndex("sid"));
            int historyState = cursor.getInt(cursor.getColumnIndex(SessionTable.SessionColumn.STATE_COL.columnName));
            // rows with a session above state 40 are skipped, except states 46 and 50
            if (sessionKey != 0 && historyState > 40 && historyState != 46
                    && historyState != 50) {
                continue;
            }
            sessions[i] = new Session();
            sessions[i].setLastModified(cursor.getLong(cursor.getColumnIndex("pbkey")));
            sessions[i].setCategory(cursor.getString(cursor.getColumnIndex(SessionColumn.CATEGORY.columnName)));
            sessions[i].setLabel(cursor.getString(cursor.getColumnIndex(SessionColumn.LABEL.columnName)));
            sessions[i].setDuration(sessionKey);
            sessions[i].setState(historyState);
            sessions[i].setThemeName(cursor.getString(cursor.getColumnIndex(SessionColumn.THEME_NAME.columnName)));
            sessions[i].setRepeatCount(cursor.getInt(cursor.getColumnIndex(SessionColumn.COLOR.columnName)));
            i++;
        }
        cursor.close();
        return sessions;
    }

    /**
     * Delegates entirely to schema.onCreate, with no version handling of its own.
     */
    public void upgrade(SQLiteDatabase database, DbSchema schema) {
        schema.onCreate(database);
    }
}
