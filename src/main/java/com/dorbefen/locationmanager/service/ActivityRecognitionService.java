/*
 * Supplies the activity string that TrackingService attaches to each TSLocation. getLastActivity
 * always returns the UNKNOWN constant.
 */
package com.dorbefen.locationmanager.service;

/**
 * The last activity that the device's activity-recognition sensor reported. No such sensor service
 * reports here, so the activity stays unknown.
 */
public class ActivityRecognitionService {
    public static final String UNKNOWN = "unknown";

    public static String getLastActivity() {
        return UNKNOWN;
    }
}
