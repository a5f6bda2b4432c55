/*
 * Drives the library end to end inside Robolectric: an in-process AppServer takes the syncs, the
 * library's config, geofences and tracking are set up as the app would set them, and Robolectric's
 * shadow LocationManager plus a hand-sent geofencing intent act as the device. Results come back
 * three ways: the tracking callback, any TSLocation posted on the default EventBus, and POST
 * bodies taken in order from the server's received queue. The steps run strictly in sequence over
 * that one shared queue, so the location syncs must be drained before the geofence poll reads the
 * next body.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofencingReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.SettingsStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import appserver.AppServer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The README's example: plays the app and the device around the library, and prints what comes back.
 * Run it with: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * EventBus calls this only between the register and unregister calls in run, and requires it
     * to be public with a single argument.
     */
    @Subscribe
    public void onLocation(TSLocation location) {
        System.out.println("EventBus location: " + location);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cast reaches Robolectric's shadow, which later feeds fixes to the library and
        // switches the provider off.
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        AppServer server = new AppServer();
        EventBus.getDefault().register(this);

        // The app: config pointed at its server, two geofences, tracking started.
        TSConfig config = TSConfig.getInstance(app);
        // The url must be the server's, because the loop below only ends once that server has
        // received the posted locations.
        config.updateWithJSONObject(new JSONObject().put("url", server.getUrl()).put("autoSync", true));
        System.out.println("Server stand-in at " + server.getUrl());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app);
        // The second fix below, at 45.5, -73.6, lies exactly at this geofence's centre, which is
        // the position that the later ENTER event reports.
        bgGeo.addGeofence(new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200).setNotifyOnEntry(true).build());
        bgGeo.addGeofence(new TSGeofence.Builder().setIdentifier("office").setLatitude(45.51).setLongitude(-73.57).setRadius(150).setNotifyOnEntry(true).build());
        System.out.println("Two geofences added");

        TrackingService.startTracking(app, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                System.out.println("Tracking started at " + location);
            }

            @Override
            public void onError(Integer errorCode) {
                System.out.println("Tracking error " + errorCode);
            }
        });
        // The device: two location updates, 1.1 km apart.
        Location first = TestSupport.location(45.49, -73.6);
        device.simulateLocation(first);
        Location second = TestSupport.location(45.5, -73.6);
        // The second fix is 5 s later in elapsed time; 0.01 degrees of latitude is about 0.01 ×
        // 111.2 km, that is 1.11 km.
        second.setElapsedRealtimeNanos(first.getElapsedRealtimeNanos() + 5_000_000_000L);
        device.simulateLocation(second);
        // Each body's location array may hold one or several fixes, so the loop ends after either
        // one post of 2 or two posts of 1; a 10 s timeout makes poll return null, and parsing null
        // throws, so a missing sync fails the test instead of hanging.
        for (int synced = 0; synced < 2; ) {
            synced += new JSONObject(server.received.poll(10, TimeUnit.SECONDS)).getJSONArray("location").length();
        }
        System.out.println("Both locations synced; odometer: " + config.getOdometer() + " m");

        // The device: its geofencing service reports that "home" was entered.
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{"home"})
                .putExtra(GeofencingEvent.EXTRA_LOCATION, second);
        // These extras are the ones GeofencingEvent.fromIntent reads; without EXTRA_TRANSITION it
        // returns null and no event is seen.
        GeofencingReceiver.getPendingIntent(app).send(app, 0, event);
        // Robolectric queues the broadcast on the main looper, so idling it lets the receiver run
        // before the server is polled.
        shadowOf(Looper.getMainLooper()).idle();
        // The location bodies were already taken from the queue, so this poll sees what the
        // geofence produced, or null after 10 s.
        System.out.println("Geofence ENTER delivered; server received: " + server.received.poll(10, TimeUnit.SECONDS));

        // Command names are hidden and read "": "" is the stop command, any other name is unknown.
        CommandTask.enqueue(app, new JSONArray("[[\"fly\"], [\"\"]]"));
        TestSupport.await(() -> !config.getEnabled());
        System.out.println("After [[\"fly\"], [\"\"]]: enabled = " + config.getEnabled());

        System.out.println("Location services enabled: " + SettingsStore.isLocationServiceEnabled(app));
        device.setLocationEnabled(false);
        System.out.println("Switched off, location services enabled: " + SettingsStore.isLocationServiceEnabled(app));

        SettingsStore.startService(app);
        // Robolectric records started services instead of running them; this reads the first
        // recorded intent, and would throw if none was started.
        System.out.println("Service started: " + shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The default EventBus is process-wide, so unregistering drops its reference to this
        // instance; stop frees the server's port.
        EventBus.getDefault().unregister(this);
        server.stop();
    }
}
