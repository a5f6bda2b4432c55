/*
 * Keeps recorded locations in the locations table with their insert time and trims them by the
 * config's age and count limits after each insert. It also reads and deletes them for sync. Reads
 * return rows oldest first as LocationModel, and deleting goes by the ids those models carry.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationDAO {
    private static final String TABLE = "locations";

    private final Context context;

    private LocationDAO(Context context) {
        this.context = context;
    }

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context.getApplicationContext());
    }

    // Stores the location, then drops rows older than maxDaysToPersist days and beyond the newest maxRecordsToPersist.
    public boolean persist(TSLocation location) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        ContentValues values = new ContentValues();
        // created is the insert time, not the location's own timestamp, and the age limit below is
        // measured against it.
        values.put("created", System.currentTimeMillis());
        values.put("data", location.toJson().toString());
        // insert returns -1 on failure; trimming is then skipped and false is returned.
        if (db.insert(TABLE, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 1 puts the cut-off 86,400,000 ms before now, and rows created
            // earlier are deleted.
            long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays);
            db.delete(TABLE, "created < ?", new String[]{String.valueOf(oldest)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the maxRecords highest ids, which AUTOINCREMENT makes the newest inserts, and
            // deletes the rest. Example: with ids 1 to 5 and maxRecords 3, ids 1 and 2 go.
            db.delete(TABLE, "id NOT IN (SELECT id FROM locations ORDER BY id DESC LIMIT ?)", new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        try (Cursor cursor = SQLQuery.create().query(DatabaseHelper.getDatabase(context), TABLE)) {
            while (cursor.moveToNext()) {
                try {
                    // Index 0 is id and index 2 is data, by the column order DatabaseHelper
                    // creates.
                    records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(2))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // One transaction commits all deletes together; an exception in the loop skips
        // setTransactionSuccessful, so endTransaction rolls them all back.
        db.beginTransaction();
        try {
            for (LocationModel record : records) {
                db.delete(TABLE, "id = ?", new String[]{String.valueOf(record.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
