/*
 * Gives the device one PendingIntent aimed at this receiver. On each broadcast it extracts the
 * geofencing event and moves the work off the main thread. A background task id is taken before
 * the work is queued. On the shared pool, a GeofencingEventHandler is then constructed with the
 * context, the event and that id.
 */
package com.dorbefen.locationmanager.geofencing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the intents that the device's geofencing service sends through the library's PendingIntent and
 * hands each event to a GeofencingEventHandler within a background task.
 */
public class GeofencingReceiver extends BroadcastReceiver {
    // The PendingIntent that the library registers its geofences with; the service fills in the event.
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofencingReceiver.class);
        // Request code 0 with the same explicit intent always yields the same PendingIntent, so
        // removing by it removes everything added with it. FLAG_MUTABLE lets the geofencing
        // service fill in the event extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for an intent without geofencing data, and such a broadcast is
        // logged and dropped before any task starts.
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("Geofencing intent without an event"));
            return;
        }
        final Context appContext = context.getApplicationContext();
        // Taken on the receiving thread while onReceive is still running, before the work is
        // queued.
        final int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(appContext);
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                new GeofencingEventHandler(appContext, event, taskId);
            }
        });
    }
}
