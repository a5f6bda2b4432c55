/*
 * Answers the licence question by delegating to SettingsStore.checkSignature with the given
 * Context. The single shared instance holds no state of its own.
 */
package com.dorbefen.locationmanager.persistence;

import android.content.Context;

import com.dorbefen.locationmanager.settings.SettingsStore;

/**
 * Whether the app may take over persistence: the library's licence check of the app.
 */
public class PersistenceGuard {
    private static final PersistenceGuard instance = new PersistenceGuard();

    public static PersistenceGuard getInstance() {
        return instance;
    }

    public boolean isAllowed(Context context) {
        return SettingsStore.checkSignature(context);
    }
}
