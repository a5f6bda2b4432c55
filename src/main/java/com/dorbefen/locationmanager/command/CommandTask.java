package com.dorbefen.locationmanager.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String TAG = Application.b("");
    private static final String PREFIX = Application.b("");

    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context != null) {
            return context;
        }
        throw new CommandException(Application.b(""));
    }

    class CommandException extends Exception {
        private String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        @NonNull
        public String toString() {
            return Application.b("") + this.message;
        }
    }

    interface Callback {
        void onSuccess();

        void onError(CommandException commandException);
    }

    private static final List<CommandTask> pendingTasks = new ArrayList<>();
    private static final AtomicBoolean processing = new AtomicBoolean(false);
    private String action;
    private Object argument = null;
    private WeakReference<Context> contextRef;
    private Callback callback;

    // Accepts either a single command array or an array of command arrays.
    public static void enqueue(final Context context, JSONArray command) {
        synchronized (pendingTasks) {
            try {
                if (command.get(0).getClass() == JSONArray.class) {
                    int l = command.length();
                    for (int i = 0; i < l; i++) {
                        JSONArray actionArr = command.getJSONArray(i);
                        enqueueCommand(actionArr);
                    }
                } else {
                    enqueueCommand(command);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.b("") + e.getMessage()));
            }

        }
        if (processing.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    private static void enqueueCommand(JSONArray actionArr) {
        try {
            pendingTasks.add(new CommandTask(actionArr));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    // Runs queued commands one after another; each completion triggers the next.
    private static void processNext(final Context context) {
        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                processing.set(false);
                return;
            }
            CommandTask task = pendingTasks.remove(0);
            task.execute(context, new Callback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }

                @Override
                public void onError(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.b("")), e);
                    processNext(context);
                }
            });
        }
    }

    private CommandTask(final JSONArray action) throws CommandException {
        try {

            this.action = action.getString(0);
            if (action.length() > 1) {
                this.argument = action.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.b(""));
        }
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.b("") + this.action + Application.b("") + this.argument + Application.b(""));
        try {
            if (this.action.equalsIgnoreCase(Application.b(""))) {
                stop();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                this.changeTrackingMode(1);
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                this.changeTrackingMode(0);
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                changePace();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                updateConfig();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                addGeofence();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                addGeofences();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                removeGeofence();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                removeGeofences();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                this.uploadLog();
            } else if (this.action.equalsIgnoreCase(Application.b(""))) {
                this.destroyLog();
            } else {
                this.callback.onError(new CommandException(Application.b("") + this.action));
            }
        } catch (CommandException e) {

            this.callback.onError(e);
        }
    }


    private void checkArgumentType(Class type) throws CommandException {
        if (this.argument == null) {
            throw new CommandException(this.action + Application.b("") + type + Application.b(""));
        } else if (this.argument.getClass() != type) {
            throw new CommandException(this.action + Application.b("") + type + Application.b("") + this.argument.getClass().toString());
        }
    }

    private void execute(Context context, final Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        BackgroundGeolocation.getThreadPool().execute(this);

    }

    private void changePace() throws CommandException {
        this.checkArgumentType(Boolean.class);
        Context context = this.getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (boolean) this.argument;
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void changeTrackingMode(final int mode) throws CommandException {
        Context context = this.getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        int currentTrackingMode = config.getTrackingMode();
        boolean isReconfiguring = false;
        if (currentTrackingMode != mode) {
            isReconfiguring = true;
        }
        config.setTrackingMode(mode);

        final TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer errorCode) {
                callback.onError(new CommandException(errorCode.toString()));
            }
        };

        if (isReconfiguring && enabled) {
            TrackingService.applyTrackingMode(context, mode, locationCallback);
        } else {
            TrackingService.startTracking(context, locationCallback);
        }
    }

    private void stop() throws CommandException {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(this.getContext());
        bgGeo.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void uploadLog() throws CommandException {
        this.checkArgumentType(String.class);

        String url = String.valueOf(this.argument);
        Context context = this.getContext();
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(context, url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void destroyLog() throws CommandException {
        Context context = this.getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void addGeofence() throws CommandException {
        this.checkArgumentType(JSONObject.class);
        try {
            JSONObject gData = (JSONObject) this.argument;
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(this.getContext());
            TSGeofence geofence = buildGeofence(gData);
            bgGeo.addGeofence(geofence);
            this.callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {

            this.callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        this.checkArgumentType(JSONArray.class);
        JSONArray geofenceArr = (JSONArray) this.argument;
        List<TSGeofence> geofences = new ArrayList<>();
        try {
            for (int i = 0; i < geofenceArr.length(); i++) {
                JSONObject gData = geofenceArr.getJSONObject(i);
                TSGeofence geofence = buildGeofence(gData);
                geofences.add(geofence);
            }
        } catch (JSONException | TSGeofence.Exception e) {

            this.callback.onError(new CommandException(e.getMessage()));
            return;
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(this.getContext());
        bgGeo.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        this.checkArgumentType(String.class);
        Context context = this.getContext();
        final String identifier = String.valueOf(this.argument);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        bgGeo.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        if (this.argument == null) {
            this.argument = new JSONArray();
        }
        this.checkArgumentType(JSONArray.class);
        final List<String> identifiers = new ArrayList<>();
        try {
            JSONArray matchingIdentifiers = (JSONArray) this.argument;
            int l = matchingIdentifiers.length();
            for (int i = 0; i < l; i++) {
                identifiers.add(matchingIdentifiers.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(this.getContext());
        bgGeo.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });

    }

    private void updateConfig() throws CommandException {
        this.checkArgumentType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(this.getContext());
        config.updateWithJSONObject((JSONObject) this.argument);
        callback.onSuccess();
    }

    private static TSGeofence buildGeofence(JSONObject gData) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (gData.has(Application.b("")))
            builder.setIdentifier(gData.getString(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setLatitude(gData.getDouble(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setLongitude(gData.getDouble(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setRadius((float) gData.getDouble(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setNotifyOnEntry((Boolean) gData.get(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setNotifyOnExit((Boolean) gData.get(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setNotifyOnDwell((Boolean) gData.get(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setLoiteringDelay((Integer) gData.get(Application.b("")));
        if (gData.has(Application.b("")))
            builder.setExtras(gData.getJSONObject(Application.b("")));
        return builder.build();
    }
}
