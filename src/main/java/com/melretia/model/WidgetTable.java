/*
 * Keeps a SQLite "widgets" table in which each row holds a widget id, two lock columns and a
 * serialized WidgetDef blob. The schema is generated from the WidgetColumn enum. insertWidget
 * upserts a widget's state by id, deleteByIds drops rows, and loadWidgets reads rows for given ids
 * and registers those TSBgService does not yet know. The constructor ignores its argument, and
 * onUpgrade and onOpen do nothing.
 */
package com.melretia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.protobuf.InvalidProtocolBufferException;
import com.melretia.DebugUtils;
import com.melretia.appwidget.TSBgService;
import com.melretia.pb.PBL;

import java.util.HashMap;

public class WidgetTable {
    private static final String TAG = WidgetTable.class.getSimpleName();


    /**
     * Declaration order sets the column order in CREATE TABLE, and toString returns the SQL column
     * name so constants can be concatenated into queries.
     */
    enum WidgetColumn {
      ID("_id","integer primary key"),
      SID_LOCK("sidl", "integer"),
      SPB_KEY_LOCK("spbkl", "integer"),
      BLOB("blb", "blob");

      String columnName;
      String sqlType;

      WidgetColumn(String columnName, String sqlType) {
          this.columnName = columnName;
          this.sqlType = sqlType;
      }

      public String toString() {
          return columnName;
      }
    }

    static final String SELECT_ALL_QUERY =
            "select " + WidgetColumn.ID.toString() + ','
                      + WidgetColumn.BLOB.toString() + ','
                      + WidgetColumn.SID_LOCK.toString() + ','
                      + WidgetColumn.SPB_KEY_LOCK.toString() +
                    " from widgets;";

    /**
     * The single ? is bound to the widget id by whoever runs the query.
     */
    static final String SELECT_BY_ID_QUERY =
            "select " + WidgetColumn.BLOB.toString() + ','
                      + WidgetColumn.SID_LOCK.toString() + ','
                      + WidgetColumn.SPB_KEY_LOCK.toString() +
                    " from widgets"
                    + " where " + WidgetColumn.ID.toString() + "=? ;";

    public WidgetTable(SessionDatabase sessionDatabase) {
    }


    /**
     * The first flag keeps a comma from leading the list, giving "CREATE TABLE widgets (_id
     * integer primary key,sidl integer,spbkl integer,blb blob);".
     */
    public void createTable(SQLiteDatabase db) {
        boolean first = true;
        StringBuilder b = new StringBuilder("CREATE TABLE ");
        b.append("widgets");
        b.append(" (");
        for (WidgetColumn c : WidgetColumn.values()) {
            if (first) first = false;
            else b.append(',');
            b.append(c.toString());
            b.append(' ');
            b.append(c.sqlType);
        }
        b.append(");");
        db.execSQL(b.toString());
    }

    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null or empty array is a no-op; otherwise one delete runs per id, binding the id as a
     * string argument.
     */
    public void deleteByIds(SQLiteDatabase db, int[] deletedWids) {
        if (deletedWids != null && deletedWids.length > 0) {
            for (int wid : deletedWids) {
                db.delete("widgets", WidgetColumn.ID.toString() + "=?", new String[]{Integer.toString(wid)});
            }
        }
    }

    /**
     * Ids are ints appended straight into the SQL, so no quoting is needed; for example, {3, 7}
     * gives "where _id in (3,7,0);", and an empty array gives "in (0)".
     */
    public void loadWidgets(SQLiteDatabase db, int[] availableWidgetIds, HashMap<Integer, WidgetState> outShells) {
        StringBuilder b = new StringBuilder("select ");
        b.append(WidgetColumn.ID.toString());
        b.append(',');
        b.append(WidgetColumn.BLOB.toString());
        b.append(',');
        b.append(WidgetColumn.SPB_KEY_LOCK.toString());
        b.append(',');
        b.append(WidgetColumn.SID_LOCK.toString());
        b.append(" from ");
        b.append("widgets");
        b.append(" where ");
        b.append(WidgetColumn.ID.toString());
        b.append(" in (");

        for (int wid : availableWidgetIds) {
            b.append(wid).append(',');
        }

        // the trailing 0 closes the id list after the last comma
        String query = b.append("0);").toString();
        Cursor c = db.rawQuery(query, null);
        while (c.moveToNext()) {
            byte[] blob = c.getBlob(c.getColumnIndex(WidgetColumn.BLOB.toString()));
            // Rows with a null blob are skipped, and rows whose blob fails to parse are printed
            // and skipped.
            if (blob != null) {
                try {
                    PBL.WidgetDef spb = PBL.WidgetDef.parseFrom(blob);
                    int wid = c.getInt(c.getColumnIndex(WidgetColumn.ID.toString()));
                    long sidLock = c.getLong(c.getColumnIndex(WidgetColumn.SID_LOCK.toString()));
                    long spbKeyLock = c.getLong(c.getColumnIndex(WidgetColumn.SPB_KEY_LOCK.toString()));
                    DebugUtils.assertWithMessage(spb != null, "wid\u2379%d", wid);
                    WidgetState w = TSBgService.getWidget(wid);
                    // Widgets TSBgService already holds are left alone, so outShells receives only
                    // widgets registered during this call.
                    if (w == null) {
                        w = TSBgService.registerWidget(wid, spbKeyLock, sidLock, spb);
                        outShells.put(wid, w);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        }

        c.close();
    }

    public void onOpen(SQLiteDatabase db) {

    }

    public void insertWidget(SQLiteDatabase db, WidgetState widget) {
        // The slot is stored as the primary key, so it must not be 0.
        DebugUtils.assertCondition(widget.getSlot() != 0);
        byte[] spb = widget.serialize();
        ContentValues v = new ContentValues();
        v.put(WidgetColumn.ID.toString(), widget.getSlot());
        v.put(WidgetColumn.SID_LOCK.toString(), widget.getSessionId());
        v.put(WidgetColumn.SPB_KEY_LOCK.toString(), widget.getSpbKeyLock());
        v.put(WidgetColumn.BLOB.toString(), spb);
        // CONFLICT_REPLACE overwrites any row with the same id, so re-saving a widget updates it;
        // a negative result means the insert failed and is logged.
        long pk = db.insertWithOnConflict("widgets", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (pk < 0) {
            DebugUtils.logCrashFormat("%s", widget);
        }
    }
}
