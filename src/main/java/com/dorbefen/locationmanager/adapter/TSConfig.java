/*
 * Reads and writes the library's settings as one JSON string under one SharedPreferences key, and
 * each getter supplies a default for a key never set. Every getter parses the stored string anew.
 * Every setter goes through updateWithJSONObject, which merges under a class lock and writes back,
 * so setters of different keys in one process do not overwrite each other.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's config, kept as one JSON object in SharedPreferences so that it outlives the process.
 * Nothing is cached: every instance reads the stored values, so all callers see the latest ones.
 */
public class TSConfig {
    private static final String PREFERENCES = "TSLocationManager";
    private static final String KEY = "config";

    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        // All instances open the same named preferences, so they share one store; MODE_PRIVATE
        // limits it to this app.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Every job reads the config first: from here on the log has a Context and also goes to the database.
        TSLog.setContext(appContext);
        return new TSConfig(appContext);
    }

    /**
     * A missing key reads as {}, and stored text that is not valid JSON also yields an empty
     * object, so every getter then falls back to its default.
     */
    private JSONObject read() {
        try {
            return new JSONObject(preferences.getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // Merges the given keys into the stored config and keeps them.
    public void updateWithJSONObject(JSONObject json) {
        // Without the lock, two setters could each read the old object, and the later write would
        // drop the other's key.
        synchronized (TSConfig.class) {
            JSONObject config = read();
            try {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // put replaces a key already stored, and keys absent from json are left as
                    // they were. Example: stored {"enabled":true} merged with {"isMoving":true}
                    // keeps both keys.
                    config.put(key, json.get(key));
                }
            } catch (JSONException e) {
                // A failing key ends the merge, but keys put before it are still saved below.
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next read() already sees the merge.
            preferences.edit().putString(KEY, config.toString()).apply();
        }
    }

    private void set(String key, Object value) {
        try {
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    public boolean getEnabled() {
        return read().optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public boolean getIsMoving() {
        return read().optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    // 1: location and geofences, 0: geofences only.
    public int getTrackingMode() {
        // Defaults to 1, so with nothing stored, changePace switches location updates.
        return read().optInt("trackingMode", 1);
    }

    public void setTrackingMode(int mode) {
        set("trackingMode", mode);
    }

    public float getOdometer() {
        return (float) read().optDouble("odometer", 0);
    }

    public void setOdometer(float odometer) {
        set("odometer", odometer);
    }

    public int getMaxRecordsToPersist() {
        // The default -1 means no record cap, because LocationDAO trims only for values above 0; 0
        // stops persisting through shouldPersist.
        return read().optInt("maxRecordsToPersist", -1);
    }

    public int getMaxDaysToPersist() {
        // Defaults to one day; 0 stops persisting, and negative values keep rows of any age.
        return read().optInt("maxDaysToPersist", 1);
    }

    public boolean getPersist() {
        return read().optBoolean("persist", true);
    }

    public boolean shouldPersist(TSLocation location) {
        // Decided from the config alone; the location is not consulted.
        return getPersist() && getMaxDaysToPersist() != 0 && getMaxRecordsToPersist() != 0;
    }

    public boolean getAutoSync() {
        return read().optBoolean("autoSync", true);
    }

    public String getUrl() {
        return read().optString("url", "");
    }

    public boolean getDebug() {
        return read().optBoolean("debug", false);
    }

    public JSONObject getParams() {
        // optJSONObject yields null when params is absent or not an object, and callers get an
        // empty object instead.
        JSONObject params = read().optJSONObject("params");
        return params == null ? new JSONObject() : params;
    }
}
