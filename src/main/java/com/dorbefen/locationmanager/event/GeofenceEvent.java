/*
 * Wraps a device geofencing event by stamping the given location with the stored geofence's
 * identifier and extras, and with the transition turned into a name. The constructor changes the
 * location passed in, and getLocation returns that same object.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * A transition of one stored geofence: its location carries the geofence's identifier, extras and action.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        location.setGeofence(geofence.getIdentifier(), getAction(event.getGeofenceTransition()), geofence.getExtras());
    }

    private static String getAction(int transition) {
        // Any transition other than enter, exit or dwell maps to UNKNOWN instead of failing.
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "DWELL";
            default:
                return "UNKNOWN";
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
