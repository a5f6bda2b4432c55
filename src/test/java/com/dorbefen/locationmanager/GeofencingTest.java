/*
 * Robolectric tests that drive geofence events end to end. setUp points the config at a local
 * AppServer with autoSync on, adds the geofences home and work, starts tracking and subscribes to
 * posted TSLocations. Each test plays a device event through the receiver's PendingIntent, then
 * checks the wake lock taken by the event's background task. It also checks what was synced or
 * stored and which events reached EventBus. stop unregisters the test and shuts the server so
 * tests do not leak into each other.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofencingReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import appserver.AppServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    /**
     * Thread-safe, because EventBus may deliver from a pool thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Context context;
    private AppServer server;

    /**
     * EventBus calls this for every TSLocation posted while the test is registered.
     */
    @Subscribe
    public void onLocation(TSLocation location) {
        events.add(location);
    }

    @Before
    public void addGeofencesAndStart() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new AppServer();
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.getUrl()).put("autoSync", true));
        // home notifies on entry; work is built without that flag and is never the subject of an
        // event here.
        TSGeofence home = new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200).setNotifyOnEntry(true).build();
        TSGeofence work = new TSGeofence.Builder().setIdentifier("work").setLatitude(45.6).setLongitude(-73.5).setRadius(100).build();
        BackgroundGeolocation.getInstance(context).addGeofences(Arrays.asList(home, work), new TSCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
            }
        });
        TrackingService.startTracking(context, null);
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    // Plays the device's geofencing service: sends the event through the PendingIntent that the library registered.
    private PowerManager.WakeLock deviceSends(String identifier) throws Exception {
        // The extras carry what a geofencing event needs: an ENTER transition, the request id and
        // a triggering location at home's centre.
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{identifier})
                .putExtra(GeofencingEvent.EXTRA_LOCATION, TestSupport.location(45.5, -73.6));
        GeofencingReceiver.getPendingIntent(context).send(context, 0, event);
        // Idling the main looper delivers the broadcast, so when this returns the receiver has
        // started its task and taken the wake lock.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest wake lock is the one that the receiver's background task has just acquired.
        return ShadowPowerManager.getLatestWakeLock();
    }

    // Stays under the wake lock's 60 s time-out, so only the library's own stop releases it.
    private void awaitRelease(PowerManager.WakeLock wakeLock) throws InterruptedException {
        TestSupport.await(() -> {
            // Each try advances the looper clock by 100 ms, so 500 tries reach at most 50 s of
            // looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !wakeLock.isHeld();
        });
    }

    @Test
    public void enterIsStoredSyncedAndEndsItsTask() throws Exception {
        PowerManager.WakeLock wakeLock = deviceSends("home");
        // The task holds its wake lock while the event is being processed.
        assertTrue(wakeLock.isHeld());

        // Waits up to 10 s for the autoSync upload; a null from poll makes the JSONObject
        // constructor throw and fails the test.
        JSONObject body = new JSONObject(server.received.poll(10, TimeUnit.SECONDS));
        // The body holds one record under location, carrying the geofence identifier and the ENTER
        // action.
        assertEquals(1, body.getJSONArray("location").length());
        JSONObject geofence = body.getJSONArray("location").getJSONObject(0).getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));
        awaitRelease(wakeLock);
        // Unlike the failed sync in BackgroundGeolocationTest, the successful one leaves no stored
        // row behind.
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertFalse(events.isEmpty());
    }

    @Test
    public void eventForAnUnknownGeofenceStoresNothingAndEndsItsTask() throws Exception {
        // autoSync is turned off, so any stored row would stay visible to the check below.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        awaitRelease(deviceSends("nowhere"));

        // An identifier that was never added is logged as an error and nothing is stored, yet the
        // task still releases its lock.
        assertTrue(TestSupport.loggedError("nowhere"));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
    }

    /**
     * Records PersistEvent and SettingsFailureEvent in arrival order, so the test can tell which
     * of the two the licence check let through.
     */
    public static class PersistSubscriber {
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onSettingsFailure(SettingsFailureEvent event) {
            events.add(event);
        }
    }

    @Test
    public void licenceCheckRefusesPersistEvents() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            awaitRelease(deviceSends("home"));
            // Exactly one event arrives and it is the settings failure, so no PersistEvent got
            // past the licence check.
            assertEquals(1, subscriber.events.size());
            assertTrue(subscriber.events.get(0) instanceof SettingsFailureEvent);
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
