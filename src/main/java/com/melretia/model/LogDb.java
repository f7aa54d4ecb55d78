/*
 * Records app events in a SQLite table named "log" whose columns are declared by LogColumn.
 * createTable builds the table from the enum, and insertEvent is the single write path.
 * logCreation uses insertEvent to store a "creation" row holding the app version code in the
 * estate column and the current Firebase instance token in the note column. appendCreationInfo
 * finds that row by its event value to report version and age and to compare the stored token with
 * the current one, so it appends nothing until logCreation has run on the database.
 */
package com.melretia.model;

import static com.melretia.DebugUtils.assertWithMessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evvivio.util.SessionUtil;

class LogDb {

    /**
     * Each constant pairs a column name with its SQL type; declaration order becomes column order
     * in the created table, and toString returns the name so constants can be concatenated
     * straight into SQL.
     */
    enum LogColumn {
        ID("_id", "INTEGER primary key"),
        SOURCE("src", "TEXT"),
        EVENT("evnt", "TEXT"),
        E_STATE("estate", "INTEGER"),
        L_PARAM("lp", "INTEGER"),
        S_PARAM("sp", "TEXT"),
        TIMESTAMP("ts", "INTEGER"),
        NOTE("note", "TEXT");

        final String columnName;
        final String columnType;

        LogColumn(String name, String columnType) {
            columnName = name;
            this.columnType = columnType;
        }

        @Override public String toString() {
            return columnName;
        }
    }

    /**
     * Joins "name type" pairs with commas, the first flag keeping a comma off the front, giving
     * "CREATE TABLE log (_id INTEGER primary key,src TEXT,evnt TEXT,...,note TEXT);".
     */
    public void createTable(SQLiteDatabase database) {
        Log.d("DbLog", "");
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        final String tableName = "log";
        sb.append(tableName);
        sb.append(" (");
        boolean first = true;
        for (LogColumn column : LogColumn.values()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(column.columnName).append(' ').append(column.columnType);
        }
        database.execSQL(sb.append(");").toString());
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d("DbLog", "TO-DO-OLD");
    }


    /**
     * Reads only the first "creation" row; with none, infoStr is left unchanged. For version 12
     * logged three days ago it appends "12+3D".
     */
    public void appendCreationInfo(SQLiteDatabase database, StringBuilder infoStr) {
        int version;
        String query = "select " + LogColumn.E_STATE.columnName + ", " + LogColumn.TIMESTAMP.columnName + ", " + LogColumn.NOTE.columnName + " from " +
                "log" + " where " + LogColumn.EVENT.columnName + "='" + "creation" + "'";
        final Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToNext()) {
            version = cursor.getInt(cursor.getColumnIndex(LogColumn.E_STATE.columnName));
            long creationTs = cursor.getLong(cursor.getColumnIndex(LogColumn.TIMESTAMP.columnName));
            String uuidRegistered = cursor.getString(cursor.getColumnIndex(LogColumn.NOTE.columnName));
            infoStr.append(version).append('+');
            // whole days since the creation entry
            long days = Math.round((System.currentTimeMillis() - creationTs) / 86400000L);
            infoStr.append(days).append('D');

            String uuidNow = FirebaseInstanceId.getInstance().getToken();
            // A null current token fails this check just as a changed one does, and the message
            // carries the info built so far.
            assertWithMessage(uuidNow != null && uuidNow.equals(uuidRegistered), "uuid changed..(?) %s!=%s .. %s", uuidNow, uuidRegistered, infoStr);
        }
        cursor.close();
    }

    /**
     * time must be positive. note is put only when non-null, while sParam is put even when null.
     * No _id is supplied, so SQLite assigns a new row id, and a failed insert (-1) is only logged.
     */
    public void insertEvent(final SQLiteDatabase database, String src, String event, int eState, long lParam, String sParam, long time, String note) {
        assertWithMessage(time > 0, "%s", time);
        ContentValues val = new ContentValues();
        val.put(LogColumn.SOURCE.columnName, src);
        val.put(LogColumn.E_STATE.columnName, eState);
        val.put(LogColumn.L_PARAM.columnName, lParam);
        val.put(LogColumn.S_PARAM.columnName, sParam);
        val.put(LogColumn.EVENT.columnName, event);
        val.put(LogColumn.TIMESTAMP.columnName, time);
        if (note != null) {
            val.put(LogColumn.NOTE.columnName, note);
        }
        final long result = database.insertWithOnConflict("log", null, val, SQLiteDatabase.CONFLICT_REPLACE);
        if (result < 0) {
            Log.e("DbLog", "error inserting " + src);
        }
    }

    /**
     * Writes the row appendCreationInfo searches for: source "cdp", event "creation", the version
     * code of "com.melretia.presenter" in the estate slot and the token as note.
     */
    public void logCreation(SQLiteDatabase database) {
        String uuid = FirebaseInstanceId.getInstance().getToken();
        long time = System.currentTimeMillis();
        int version = SessionUtil.getInstance().getAppVersionCode("com.melretia.presenter");
        insertEvent(database, "cdp", "creation", version, 0, null, time, uuid);
    }
}
