/*
 * Lets a table helper create its SQLite schema and migrate it between schema versions.
 */
package com.melretia.model;

import android.database.sqlite.SQLiteDatabase;

public interface DbSchema {
    void onCreate(SQLiteDatabase db);

    void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion);
}
