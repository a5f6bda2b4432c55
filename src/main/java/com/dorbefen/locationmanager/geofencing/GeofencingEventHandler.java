/*
 * Turns one geofence transition into logging, a debug sound, location events on the default
 * EventBus, storage and an optional sync, and then stops the background task given by taskId. The
 * constructor does all the work: it keeps context and taskId, then calls processGeofenceEvent,
 * which tags the triggering location with sensor extras through addSensorExtras. It posts one
 * general location update, then builds a GeofenceEvent for each triggering geofence that is known
 * to GeofenceDAO and passes it to persistLocation. Every path through persistLocation ends in
 * scheduleStop, and so does the case where no geofence reaches it.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.persistence.PersistenceGuard;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a GeofencingEvent: logs it, posts location and geofence events, persists them
 * and finally stops the associated background task.
 */
public class GeofencingEventHandler {
    public static String TAG = Application.decode("");

    private Context context;
    private int taskId;

    /**
     * Both fields are set before processGeofenceEvent runs, because it and the delayed stop read
     * them.
     */
    public GeofencingEventHandler(Context context, GeofencingEvent geofenceEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;

        processGeofenceEvent(geofenceEvent);
    }

    /**
     * Posts to the main looper, so the stop runs on the main thread about delay milliseconds
     * later, whatever thread calls this.
     */
    private void scheduleStop(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Adds odometer, battery and charging values to the location's extras. It creates a new Bundle
     * when the location has none, so later code can call getExtras without a null check.
     */
    private void addSensorExtras(Location location) {
        Bundle extras = location.getExtras();

        TSConfig tsConfig = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));
        extras.putFloat(Application.decode(""), tsConfig.getOdometer());

        // Registering a null receiver does not subscribe to anything; it only returns the current
        // sticky broadcast that matches the filter, or null.
        Intent intent = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        if (intent != null) {
            int level = intent.getIntExtra(Application.decode(""), -1);
            int scale = intent.getIntExtra(Application.decode(""), -1);
            // Battery is stored as the fraction level/scale: for example, level 45 with scale 100
            // gives 0.45.
            float batteryLevel = (float) level / scale;
            extras.putFloat(Application.decode(""), batteryLevel);
            // Charging or full?
            int batteryStatus = intent.getIntExtra(Application.decode(""), -1);
            // Counts a full battery as charging, as well as one that is actively charging.
            boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decode(""), isCharging);
        }
        location.setExtras(extras);
    }

    /**
     * Runs once, from the constructor, on the event it was given.
     */
    private void processGeofenceEvent(GeofencingEvent geofenceEvent) {
        // Default geofence action.
        String geofenceAction = Application.decode("");

        // Message passed to the debug media player.
        String log = "";

        // Get the Geofence Transition.
        int geofenceTransition = geofenceEvent.getGeofenceTransition();

        // A transition other than enter, exit or dwell keeps the default action and an empty
        // message.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                log = Application.decode("");
                geofenceAction = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                log = Application.decode("");
                geofenceAction = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                log = Application.decode("");
                geofenceAction = Application.decode("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, log);

        StringBuilder statusMsg = new StringBuilder();

        // Create the debug header.
        statusMsg.append(TSLog.header(Application.decode("") + geofenceAction));

        // Iterate the triggered Geofences.
        for (Geofence geofence : geofenceEvent.getTriggeringGeofences()) {
            String requestId = geofence.getRequestId();
            statusMsg.append(TSLog.boxRow(requestId));
        }
        statusMsg.append(Application.decode(""));

        // Output the logger status message to logger.
        TSLog.logger.info(statusMsg.toString());

        // Grab the triggering location.
        Location location = geofenceEvent.getTriggeringLocation();
        addSensorExtras(location);

        TSConfig tsConfig = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // addSensorExtras has just set the extras, so this Bundle is not null.
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.decode(""), tsConfig.getIsMoving());
        extras.putFloat(Application.decode(""), tsConfig.getOdometer());

        // Broadcast an update of current location.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        // Create TSLocations for every Geofence triggered and post to EventBus.
        boolean persisted = false;
        for (Geofence geofence : geofenceEvent.getTriggeringGeofences()) {
            // If persistence is disabled, don't do anything.
            if (tsConfig.getMaxRecordsToPersist() == 0) {
                continue;
            }

            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            // A geofence id with no stored TSGeofence is logged and skipped, so no event is built
            // for it.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                continue;
            }

            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());

            GeofenceEvent gfEvt = new GeofenceEvent(geofenceEvent, tsGeofence, tsLocation);
            persistLocation(gfEvt.getLocation());
            // Set once persistLocation has been called, because that method schedules the stop on
            // each of its paths.
            persisted = true;
            EventBus.getDefault().post(gfEvt);
        }
        // persistLocation stops the task; when no geofence reached it, stop it here.
        if (!persisted) {
            scheduleStop(1000);
        }
    }

    /**
     * Picks one storage route and makes sure a stop is scheduled on every exit.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            scheduleStop(1000);
            return;
        }

        // If PersistEvent has a receiver, send the event and do nothing.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PersistenceGuard.getInstance().isAllowed(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
            scheduleStop(1000);
            return;
        }
        // A zero day limit or persistence turned off skips the database insert entirely.
        if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
            scheduleStop(1000);
            return;
        }

        // Insert into the location database.
        LocationDAO dao = LocationDAO.getInstance(context);
        // If the insert fails, the error is logged and control falls through to the final stop.
        if (!dao.persist(tsLocation)) {
            TSLog.logger.error(TSLog.error(Application.decode("") + tsLocation));
        } else if (config.getAutoSync()) {

            // With auto-sync on, the stop waits until the sync ends, on success or on failure.
            BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                @Override
                public void onSuccess(List<LocationModel> list) {
                    scheduleStop(1000);
                }

                @Override
                public void onFailure(String message) {
                    scheduleStop(1000);
                }
            });

            // Returns here so the stop at the end is not scheduled a second time while the sync is
            // still running.
            return;
        }

        scheduleStop(1000);
    }
}
