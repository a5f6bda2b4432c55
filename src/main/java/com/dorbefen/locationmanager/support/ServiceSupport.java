/*
 * Two static helpers. One asks the system LocationManager whether location services are on, which
 * TrackingService checks before a one-shot fix. The other starts TrackingService through an
 * explicit Intent.
 */
package com.dorbefen.locationmanager.support;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.dorbefen.locationmanager.service.TrackingService;

public class ServiceSupport {
    // Whether the device's location services are on.
    public static boolean isEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }

    public static void start(Context context) {
        context.startService(new Intent(context, TrackingService.class));
    }
}
