/*
 * Stand-in for Google Play services' GeofencingClient, which no registry here serves: the device's geofencing
 * service keeps the geofences registered with their PendingIntent. It computes no transitions; whoever plays
 * the device sends the intent through that PendingIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, PendingIntent> registered = new LinkedHashMap<>();

    GeofencingClient() {
    }

    /**
     * Play services takes a GeofencingRequest here and returns a Task; this stub takes a plain
     * list and returns nothing.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent) {
        synchronized (registered) {
            for (Geofence geofence : geofences) {
                registered.put(geofence.getRequestId(), pendingIntent);
            }
        }
    }

    public void removeGeofences(List<String> requestIds) {
        synchronized (registered) {
            registered.keySet().removeAll(requestIds);
        }
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            registered.values().removeIf(pendingIntent::equals);
        }
    }
}
