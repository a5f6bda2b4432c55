/*
 * Stand-in for Google Play services' LocationServices, which no registry here serves: hands out the
 * device's geofencing client.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        // The context is ignored, whereas Play services uses it to build the client.
        return new GeofencingClient();
    }
}
