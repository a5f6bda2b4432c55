/*
 * Reports whether the device's location services and its GPS and network providers are on. It
 * returns these as a JSONObject built from the system LocationManager, which each instance fetches
 * once in its constructor.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's location provider state, read from LocationManager.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a fresh instance on every call, so each caller gets its own LocationManager lookup
     * and nothing is shared between calls.
     */
    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    public JSONObject getCurrentLocationProvider() {
        try {
            // The keys are enabled, gps and network, each a boolean. JSONException is a checked
            // exception, so it is rethrown unchecked and callers need no try block.
            return new JSONObject()
                    .put("enabled", locationManager.isLocationEnabled())
                    .put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    .put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
