/*
 * Reads every column of a table, ordered by its id column, so the table passed in must have a
 * column named id.
 */
package com.dorbefen.locationmanager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Which stored rows a read takes: create() takes them all, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public Cursor query(SQLiteDatabase db, String table) {
        return db.query(table, null, null, null, null, null, "id ASC");
    }
}
