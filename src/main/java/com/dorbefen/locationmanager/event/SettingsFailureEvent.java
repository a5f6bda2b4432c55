/*
 * Holds a title and a description for the failure, both set once in the constructor.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings check of the app fails.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String description;

    public SettingsFailureEvent(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
