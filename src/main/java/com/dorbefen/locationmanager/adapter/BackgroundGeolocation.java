/*
 * Turns app calls into changes of the stored config, the device's location updates, geofence
 * registrations and the library's database. Each call builds a short-lived instance over the
 * application Context. All shared state lives in TSConfig, the SQLite tables and the geofencing
 * client, so instances are interchangeable. Geofences are always stored first and registered with
 * the device only while the config says tracking is enabled. Syncing runs on the shared cached
 * thread pool, one sync at a time, and reports through the callback from that worker thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofencingReceiver;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point for an app: tracking, pace, geofences, the log and syncing to the app's server.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool shared with GeofencingReceiver: idle threads are reused and new ones are made
     * when all are busy.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Returns a new instance on every call, not a singleton; it keeps the application Context, so
     * a passed Activity is not held.
     */
    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Clears the enabled flag first, so geofences added afterwards are only stored. Removing by
     * PendingIntent drops every region registered through the receiver, while the rows in the
     * geofences table remain.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stopLocationUpdates(context);
        LocationServices.getGeofencingClient(context).removeGeofences(GeofencingReceiver.getPendingIntent(context));
        TSLog.logger.info("Tracking stopped");
        callback.onSuccess();
    }

    // In tracking mode 1 while enabled, location updates are on when moving and off when stationary.
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setIsMoving(isMoving);
        if (config.getEnabled() && config.getTrackingMode() == 1) {
            if (isMoving) {
                TrackingService.startLocationUpdates(context);
            } else {
                TrackingService.stopLocationUpdates(context);
            }
        }
        callback.onSuccess();
    }

    /**
     * Has no callback: it stores the one geofence and, while tracking is enabled, registers it.
     */
    public void addGeofence(TSGeofence geofence) {
        addGeofences(Collections.singletonList(geofence));
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        addGeofences(geofences);
        callback.onSuccess();
    }

    // Stores the geofences, and registers them with the device while tracking is enabled.
    private void addGeofences(List<TSGeofence> geofences) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        for (TSGeofence geofence : geofences) {
            dao.create(geofence);
        }
        // While disabled, geofences are only stored; registering them later takes a separate
        // registerGeofences call.
        if (TSConfig.getInstance(context).getEnabled()) {
            registerGeofences(geofences);
        }
    }

    /**
     * Converts each geofence to a device region and adds them all in one request, tied to the
     * receiver's PendingIntent.
     */
    public void registerGeofences(List<TSGeofence> geofences) {
        List<Geofence> regions = new ArrayList<>();
        for (TSGeofence geofence : geofences) {
            regions.add(geofence.toGeofence());
        }
        LocationServices.getGeofencingClient(context).addGeofences(regions, GeofencingReceiver.getPendingIntent(context));
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // The device region is removed only when a stored row was deleted; an unknown identifier
        // fails the callback instead.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            LocationServices.getGeofencingClient(context).removeGeofences(Collections.singletonList(identifier));
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    // An empty list removes all geofences.
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Removing by PendingIntent clears every region registered through the receiver, matching
        // destroyAll on the table.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
            LocationServices.getGeofencingClient(context).removeGeofences(GeofencingReceiver.getPendingIntent(context));
        } else {
            // Unknown identifiers are passed over here, and success is reported either way.
            for (String identifier : identifiers) {
                dao.destroy(identifier);
            }
            LocationServices.getGeofencingClient(context).removeGeofences(identifiers);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        // Deletes every row of the log table; locations and geofences are untouched.
        DatabaseHelper.getDatabase(context).delete(TSLog.TABLE, null, null);
        callback.onSuccess();
    }

    // Posts the stored locations with the config's params to the config's url; a 2xx answer deletes them.
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the class makes concurrent sync calls run one after another, so two
                // workers cannot post and then delete the same rows.
                synchronized (BackgroundGeolocation.class) {
                    TSConfig config = TSConfig.getInstance(context);
                    String url = config.getUrl();
                    // url defaults to empty in TSConfig, so an unset url fails here before the
                    // database is read.
                    if (url.isEmpty()) {
                        callback.onFailure("No url to sync to");
                        return;
                    }
                    LocationDAO dao = LocationDAO.getInstance(context);
                    // Only the records read now are deleted on success; rows persisted during the
                    // post are kept for the next sync.
                    List<LocationModel> records = dao.all();
                    try {
                        JSONArray locations = new JSONArray();
                        for (LocationModel record : records) {
                            locations.put(record.json);
                        }
                        // Builds a fresh object from the text of params and adds the records under
                        // location, replacing any params key of that name. Example: params
                        // {"user":"a"} and two records give {"user":"a","location":[{...},{...}]}.
                        JSONObject body = new JSONObject(config.getParams().toString()).put("location", locations);
                        int status = HttpService.post(url, body.toString());
                        // Integer division keeps the hundreds digit: 200 and 204 give 2 and pass,
                        // while 301 gives 3 and 500 gives 5, and those fail with the rows kept.
                        if (status / 100 != 2) {
                            callback.onFailure("HTTP " + status);
                            return;
                        }
                    } catch (IOException | JSONException e) {
                        // valueOf turns a null message into the text "null" instead of handing
                        // null to the callback.
                        callback.onFailure(String.valueOf(e.getMessage()));
                        return;
                    }
                    // Reached only after a 2xx answer, so every failure path leaves all records
                    // for a later retry.
                    dao.destroy(records);
                    callback.onSuccess(records);
                }
            }
        });
    }
}
