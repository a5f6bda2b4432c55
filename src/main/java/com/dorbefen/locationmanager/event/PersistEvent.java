/*
 * Carries the Context, location and params exactly as given; the fields are final and hold the
 * same objects, not copies.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Hands a location to the app's own persistence in place of the library's database.
 */
public class PersistEvent {
    public final Context context;
    public final TSLocation location;
    public final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
