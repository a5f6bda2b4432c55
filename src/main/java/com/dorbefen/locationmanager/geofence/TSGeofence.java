/*
 * Describes a circular geofence, validated when built and carried in three forms: the builder,
 * JSON for the database, and a Play services Geofence for the device. fromJson reads every field
 * back through the builder, so stored rows pass the same checks as new ones. The identifier is
 * both the database key and the device request id, which lets removals by identifier reach both.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence that the app adds: where it lies, which transitions it reports, and the app's extras.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    /**
     * Milliseconds spent inside the region before a dwell transition is reported, passed unchanged
     * to the device region.
     */
    private final int loiteringDelay;
    /**
     * Defaults to an empty object in the builder, and reaches TSLocation through GeofenceEvent
     * when the geofence triggers.
     */
    private final JSONObject extras;

    /**
     * Inside this class, the simple name Exception means this type, which is what build and
     * fromJson's throws clause refer to.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("identifier", identifier)
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .put("radius", radius)
                    .put("notifyOnEntry", notifyOnEntry)
                    .put("notifyOnExit", notifyOnExit)
                    .put("notifyOnDwell", notifyOnDwell)
                    .put("loiteringDelay", loiteringDelay)
                    .put("extras", extras);
        } catch (JSONException e) {
            // put fails only on a non-finite number; wrapping that failure in an unchecked
            // exception keeps toJson free of a throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The get methods throw JSONException on a missing or mistyped key, so a stored row lacking
     * any field fails as a whole, and GeofenceDAO logs and skips it.
     */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        return new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.getInt("loiteringDelay"))
                .setExtras(json.getJSONObject("extras"))
                .build();
    }

    // The region that the device's geofencing service watches for this geofence.
    public Geofence toGeofence() {
        // Each enabled flag contributes its transition bit. Example: entry and dwell give ENTER |
        // DWELL, which is 1 | 4 = 5.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .build();
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that build can tell a value never set from 0; the setters take primitives and
         * box them.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Checks the identifier, then the coordinates, then the radius, so the message names the
         * first bad field. Example: a radius of 0 or -5 fails with needs a positive radius. The
         * notify flags default to false and loiteringDelay to 0.
         */
        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            if (radius == null || radius <= 0) {
                throw new Exception("Geofence " + identifier + " needs a positive radius");
            }
            return new TSGeofence(this);
        }
    }
}
