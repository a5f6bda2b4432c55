/*
 * Builds the JSON record of a device location once, in the constructor; afterwards only the
 * provider or geofence keys are added. Odometer and isMoving are read from TSConfig at
 * construction, so they describe the moment the object was made. toJson returns the live object,
 * so a setGeofence made before persisting shows up in what LocationDAO stores.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device location as the library records it: with the odometer and motion state at that moment,
 * the last detected activity, the location provider state when given, and the geofence when one triggered it.
 */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        this(context, location, activity);
        // provider is added after the base keys; a null provider leaves no provider key, since
        // JSONObject.put with null removes the key.
        put("provider", provider);
    }

    public TSLocation(Context context, Location location, String activity) {
        TSConfig config = TSConfig.getInstance(context);
        // A UTC zone with a literal Z gives ISO 8601 text, and Locale.US keeps the digits ASCII
        // whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A fresh random UUID per object, so the same Location wrapped twice gets two ids.
            json.put("uuid", UUID.randomUUID().toString())
                    .put("timestamp", format.format(new Date(location.getTime())))
                    .put("coords", new JSONObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", location.getAccuracy())
                            .put("speed", location.getSpeed())
                            .put("heading", location.getBearing())
                            .put("altitude", location.getAltitude()))
                    .put("odometer", config.getOdometer())
                    .put("isMoving", config.getIsMoving())
                    .put("activity", new JSONObject().put("type", activity));
        } catch (JSONException e) {
            // Here a JSONException comes only from a non-finite number, such as a NaN coordinate
            // or odometer.
            throw new IllegalArgumentException(e);
        }
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Marks this location as the one that triggered a geofence transition.
    public void setGeofence(String identifier, String action, JSONObject extras) {
        JSONObject geofence = new JSONObject();
        try {
            geofence.put("identifier", identifier).put("action", action).put("extras", extras);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        put("geofence", geofence);
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
