/*
 * Runs as a sticky Service. onStartCommand restarts tracking when the config is enabled, and
 * startTracking marks the config enabled, re-registers stored geofences and applies the tracking
 * mode. Mode 1 registers one LocationListener for GPS updates, and each update goes through
 * onLocation. That method extends the odometer, builds a TSLocation, stores it when the config
 * allows, posts it on EventBus and may trigger a sync. listener and lastLocation are static and
 * shared, and the class lock guards them.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.support.ServiceSupport;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the device's location: each location update becomes a TSLocation that adds to the odometer, is stored,
 * posted on EventBus and synced. Started, it resumes tracking when the config says it is enabled.
 */
public class TrackingService extends Service {
    public static final int ERROR_LOCATION_SERVICES_OFF = 1;
    /**
     * Passed to onError when the one-shot GPS fix comes back null.
     */
    public static final int ERROR_NO_LOCATION = 408;
    /**
     * The minimum time between requested GPS updates; the minimum distance passed with it is 0
     * metres, so any movement qualifies.
     */
    private static final long INTERVAL_MS = 1000;
    // Location updates are handled one at a time, in the order they come.
    private static final Executor updates = Executors.newSingleThreadExecutor();

    private static LocationListener listener;
    private static Location lastLocation;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (TSConfig.getInstance(this).getEnabled()) {
            TSLog.logger.info("Resuming tracking");
            startTracking(this, null);
        }
        // START_STICKY asks Android to recreate the service after it is killed. The restart calls
        // onStartCommand again, which resumes tracking only if the config is still enabled.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service accepts no binding and is only ever started.
        return null;
    }

    public static void startTracking(Context context, TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Enabled must be set before applyTrackingMode runs, because that method leaves updates
        // untouched while the config is disabled.
        config.setEnabled(true);
        // Stored geofences are registered again on every start, so they are active whenever
        // tracking is.
        BackgroundGeolocation.getInstance(context).registerGeofences(GeofenceDAO.getInstance(context).all());
        applyTrackingMode(context, config.getTrackingMode(), callback);
    }

    // While enabled, switches location updates on (mode 1) or off (mode 0, geofences only).
    public static void applyTrackingMode(Context context, int mode, TSLocationCallback callback) {
        // While the config is disabled, updates stay as they are and only the callback, if any, is
        // served.
        if (TSConfig.getInstance(context).getEnabled()) {
            if (mode == 1) {
                startLocationUpdates(context);
            } else {
                stopLocationUpdates(context);
            }
        }
        if (callback != null) {
            // The callback gets one current fix whatever the mode, so even geofence-only mode
            // answers startTracking with a location or an error.
            getCurrentLocation(context, callback);
        }
    }

    private static void getCurrentLocation(final Context context, final TSLocationCallback callback) {
        // With location services off no fix could arrive, so the callback gets
        // ERROR_LOCATION_SERVICES_OFF at once, on the caller's thread.
        if (!ServiceSupport.isEnabled(context)) {
            callback.onError(ERROR_LOCATION_SERVICES_OFF);
            return;
        }
        // The null CancellationSignal means this request cannot be cancelled, and the consumer
        // runs on the library's thread pool.
        getLocationManager(context).getCurrentLocation(LocationManager.GPS_PROVIDER, null, BackgroundGeolocation.getThreadPool(), new Consumer<Location>() {
            @Override
            public void accept(Location location) {
                if (location == null) {
                    callback.onError(ERROR_NO_LOCATION);
                } else {
                    callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getLastActivity()));
                }
            }
        });
    }

    public static synchronized void startLocationUpdates(Context context) {
        // The listener keeps only the application Context, so a service or activity passed in is
        // not retained after this call.
        final Context appContext = context.getApplicationContext();
        // Removing any earlier listener first keeps exactly one registered, so repeated calls
        // never double the updates or the odometer.
        stopLocationUpdates(appContext);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocation(appContext, location);
            }
        };
        getLocationManager(appContext).requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0, updates, listener);
    }

    public static synchronized void stopLocationUpdates(Context context) {
        if (listener != null) {
            getLocationManager(context).removeUpdates(listener);
            listener = null;
        }
        // Clearing lastLocation means the first fix of the next session adds no distance, so the
        // gap between sessions is never counted.
        lastLocation = null;
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void onLocation(Context context, Location location) {
        TSConfig config = TSConfig.getInstance(context);
        // This is the same class lock that start and stop hold, so a stop cannot clear
        // lastLocation between the read and the write. For example, two fixes 0.01 degrees of
        // latitude apart add about 1.1 km.
        synchronized (TrackingService.class) {
            if (lastLocation != null) {
                config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
            }
            lastLocation = location;
        }
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
        // Short-circuit: persist runs only when shouldPersist agrees; otherwise persisted is false
        // and no sync follows.
        boolean persisted = config.shouldPersist(tsLocation) && LocationDAO.getInstance(context).persist(tsLocation);
        // The location is posted whether or not its row was stored, so subscribers see every fix.
        EventBus.getDefault().post(tsLocation);
        // One sync is started for each stored fix while autoSync is on, and its result is only
        // logged.
        if (persisted && config.getAutoSync()) {
            BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                @Override
                public void onSuccess(List<LocationModel> records) {
                    TSLog.logger.info("Synced " + records.size() + " locations");
                }

                @Override
                public void onFailure(String error) {
                    TSLog.logger.warn(TSLog.warn("Sync failed: " + error));
                }
            });
        }
    }
}
