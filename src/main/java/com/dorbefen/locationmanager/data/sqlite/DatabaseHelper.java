/*
 * Opens one SQLite file through a helper kept in a static field, rebuilt only when a different
 * application Context arrives. All DAOs and the log table share the writable handle it returns.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's one SQLite database: stored locations, geofences and log rows.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "tslocationmanager.db";
    private static final int VERSION = 1;

    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing Contexts by identity reuses the helper across calls, and the helper caches its
        // open database, so repeated calls return the same handle.
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: LocationDAO.all reads id at index 0 and data at index 2.
        db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER NOT NULL, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, level TEXT NOT NULL, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
