/*
 * Stores geofences in the geofences table as JSON text keyed by identifier, and rebuilds them
 * through TSGeofence.fromJson when reading. Each call fetches the shared database from
 * DatabaseHelper; instances hold only the application Context.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDAO {
    private static final String TABLE = "geofences";

    private final Context context;

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(context.getApplicationContext());
    }

    // Stores the geofence, replacing one with the same identifier.
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("data", geofence.toJson().toString());
        // CONFLICT_REPLACE deletes the row with the same identifier and inserts the new one, so
        // adding a geofence twice keeps only the latest.
        DatabaseHelper.getDatabase(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        List<TSGeofence> found = read("identifier = ?", new String[]{identifier});
        // Returns null when no row matches; identifier is the primary key, so there is at most one
        // row.
        return found.isEmpty() ? null : found.get(0);
    }

    public List<TSGeofence> all() {
        return read(null, null);
    }

    public boolean destroy(String identifier) {
        // True only when a row was deleted, which is how removeGeofence tells an unknown
        // identifier apart.
        return DatabaseHelper.getDatabase(context).delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        DatabaseHelper.getDatabase(context).delete(TABLE, null, null);
    }

    private List<TSGeofence> read(String selection, String[] args) {
        List<TSGeofence> geofences = new ArrayList<>();
        // Only the data column is read, and try-with-resources closes the cursor even when a row
        // fails.
        try (Cursor cursor = DatabaseHelper.getDatabase(context).query(TABLE, new String[]{"data"}, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    geofences.add(TSGeofence.fromJson(new JSONObject(cursor.getString(0))));
                } catch (JSONException | TSGeofence.Exception e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }
        return geofences;
    }
}
