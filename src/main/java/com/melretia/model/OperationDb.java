/*
 * Stores serialized OperationPb messages in the SQLite table "ops", keyed by row id and
 * deduplicated by an MD5 hex of the serialized bytes. saveOperation and saveOperationPb both ask
 * findIdByMd5 for an existing row before inserting, so identical content maps to one id;
 * saveOperation also updates OperationsHelper's in-memory cache. loadOperation parses one row by
 * id, while loadAllOperations reads every row, checks each stored MD5 against its blob and prefers
 * cached AlertOperation objects over fresh parses. insertDefaults seeds the built-in operations
 * and records their ids through OperationsHelper.setDefaultOperationId.
 */
package com.melretia.model;

import static com.melretia.DebugUtils.assertWithMessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.SessionUtil;
import com.melretia.pb.PB.OperationPb;

public class OperationDb {
    private static final String TAG = OperationDb.class.getSimpleName();

    /**
     * Same name-plus-type pattern as the other tables; TIME_STAMP holds epoch milliseconds and MD5
     * is the dedup key matched by findIdByMd5.
     */
    enum OperationColumn {
        ID("_id", "integer primary key"),
        INFO("info", "string"),
        COMMENT("comment", "string"),
        TIME_STAMP("ts", "integer"), //System.currentTimeMillis()
        MD5("md5", "string"),
        PB_BLOB("pb", "BLOB");

        String columnName;

        @Override
        public String toString() {
            return columnName;
        }

        String columnType;

        OperationColumn(String name, String type) {
            columnName = name;
            columnType = type;
        }
    }

    public void createTable(SQLiteDatabase database) {
        Log.d(TAG, "");
        StringBuilder dlg = new StringBuilder("CREATE TABLE ");
        dlg.append("ops");
        dlg.append(" (");
        boolean first = true;
        for (OperationColumn column : OperationColumn.values()) {
            if (first) {
                first = false;
            } else {
                dlg.append(',');
            }
            dlg.append(column.columnName).append(' ').append(column.columnType);
        }
        database.execSQL(dlg.append(");").toString());
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    /**
     * One positional parameter bound to the row id; only the blob is selected, so loadOperation
     * reads it as column 0.
     */
    static final String selectBlobQuery = "select " + OperationColumn.PB_BLOB.columnName + " from " + "ops" + " where " +
            OperationColumn.ID.columnName + "=? ;";

    /**
     * key must be positive. Returns null when no row matches, the blob is null or parsing fails;
     * the parse exception is caught, so the cursor is still closed.
     */
    public OperationPb loadOperation(final SQLiteDatabase database, long key) {
        assertWithMessage(key > 0, "%s", key);
        OperationPb pb = null;
        final Cursor cursor = database.rawQuery(selectBlobQuery, new String[]{key + ""});
        if (cursor.moveToNext()) {
            final byte[] bytes = cursor.getBlob(0);
            if (bytes != null) {
                try {
                    pb = OperationPb.parseFrom(bytes);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        return pb;
    }

    /**
     * The operation must be active. If a row with the same bytes exists, the argument only
     * receives that id and the returned object comes from OperationsHelper.getOperation, so
     * callers must use the return value. Otherwise the row is inserted, at preferedId unless it is
     * -1.
     */
    public AlertOperation saveOperation(SQLiteDatabase database, AlertOperation operation, int preferedId) {
        assertWithMessage(operation.isActive(), "not dirty!");
        final byte[] bytes = operation.toBytes();
        final String md5 = SessionUtil.md5Hex(bytes);
        long previousDb = findIdByMd5(database, md5);
        if (previousDb > 0) {
            operation.setOperationId(previousDb);
            operation = OperationsHelper.getOperation(previousDb);
        } else {
            ContentValues values = new ContentValues();
            if (preferedId != -1) {
                values.put(OperationColumn.ID.columnName, preferedId);
            }
            values.put(OperationColumn.INFO.columnName, operation.getOpLabel());
            values.put(OperationColumn.MD5.columnName, md5);
            values.put(OperationColumn.PB_BLOB.columnName, bytes);
            values.put(OperationColumn.TIME_STAMP.columnName, System.currentTimeMillis());
            // With a preferred id, CONFLICT_REPLACE overwrites any row already holding that id.
            final long result = database.insertWithOnConflict("ops", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (result < 0) {
                Log.e(TAG, "error inserting plan " + operation);
            } else {
                operation.setOperationId((int) result);
            }
            // Runs whether or not the insert succeeded, then caches the operation under its
            // current id.
            operation.setActive(false);
            OperationsHelper.cacheOperation(operation);
        }
        return operation;
    }

    /**
     * Same dedup as saveOperation but with no preferred id and no cache update; returns the
     * existing id, the new row id, or -1 when the insert fails.
     */
    public long saveOperationPb(SQLiteDatabase database, OperationPb pb) {
        ContentValues values = new ContentValues();
        final byte[] bytes = pb.toByteArray();
        final String md5 = SessionUtil.md5Hex(bytes);
        long operationId = findIdByMd5(database, md5);
        if (operationId <= 0) {
            values.put(OperationColumn.INFO.columnName, pb.getOpLabel());
            values.put(OperationColumn.MD5.columnName, md5);
            values.put(OperationColumn.PB_BLOB.columnName, bytes);
            values.put(OperationColumn.TIME_STAMP.columnName, System.currentTimeMillis());
            operationId = database.insertWithOnConflict("ops", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (operationId < 0) {
                Log.e(TAG, "error inserting plan " + pb);
            }
        }
        return operationId;
    }

    /**
     * Returns -1 when nothing matches; if several rows share the hash, the last one read wins.
     */
    private long findIdByMd5(SQLiteDatabase database, String md5) {
        String query = "select " + OperationColumn.ID.columnName + " from " + "ops" + " where " + OperationColumn.MD5.columnName + "='" + md5 + "';";
        Cursor cursor = database.rawQuery(query, null);
        long id = -1;
        while (cursor.moveToNext()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * The array is sized by row count, but a row that fails to parse does not advance i, so with
     * three rows and the second unparsable the result is [a, c, null].
     */
    public AlertOperation[] loadAllOperations(final SQLiteDatabase database) {
        String query = "select * from " + "ops" + ";";
        final Cursor cursor = database.rawQuery(query, null);
        AlertOperation ows[] = new AlertOperation[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(OperationColumn.ID.columnName));
            final byte[] bytes = cursor.getBlob(cursor.getColumnIndex(OperationColumn.PB_BLOB.columnName));
            final String md5Db = cursor.getString(cursor.getColumnIndex(OperationColumn.MD5.columnName));
            final String md5 = SessionUtil.md5Hex(bytes);
            assertWithMessage(md5.equals(md5Db), "different..%s %d  md5=%s != md5Db=%s", id, bytes.length, md5, md5Db);
            // A cached object is returned as is, so callers share the same instance the cache
            // holds.
            AlertOperation cached = OperationsHelper.getCachedOperation(id);
            if (cached == null) {
                try {
                    OperationPb pb = OperationPb.parseFrom(bytes);
                    ows[i++] = new AlertOperation(pb, id);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            } else {
                ows[i++] = cached;
            }
        }
        cursor.close();
        return ows;
    }

    /**
     * The first four defaults ask for ids 1 to 4 and the continue op gets a SQLite-assigned id.
     * getOperationId on each argument works after either save path, because the dedup branch also
     * sets the found id on it.
     */
    public void insertDefaults(SQLiteDatabase db) {
        AlertOperation alertOp = OperationsHelper.createAlertOp();
        saveOperation(db, alertOp, 1);
        OperationsHelper.setDefaultOperationId(AppPreferences.LongPref.def_alert_op, alertOp.getOperationId());

        AlertOperation earlyWarningOp = OperationsHelper.createEarlyWarningOp(false, -13);
        saveOperation(db, earlyWarningOp, 2);
        OperationsHelper.setDefaultOperationId(AppPreferences.LongPref.def_early_warn_op, earlyWarningOp.getOperationId());

        AlertOperation errorOp = OperationsHelper.createErrorOp();
        saveOperation(db, errorOp, 3);
        OperationsHelper.setDefaultOperationId(AppPreferences.LongPref.def_error_op, errorOp.getOperationId());

        AlertOperation screenOp = OperationsHelper.createScreenOnOp();
        saveOperation(db, screenOp, 4);
        OperationsHelper.setDefaultOperationId(AppPreferences.LongPref.def_start_op, screenOp.getOperationId());

        AlertOperation continueOp = OperationsHelper.createContinueOp();
        saveOperation(db, continueOp, -1);
        OperationsHelper.setDefaultOperationId(AppPreferences.LongPref.def_continue_up, continueOp.getOperationId());
    }
}
