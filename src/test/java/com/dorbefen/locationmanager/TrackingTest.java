/*
 * Robolectric tests of TrackingService. GPS fixes simulated through the shadow LocationManager
 * must be posted, stored and added to the odometer. Disabled location services must be reported,
 * and a started service must resume tracking. setUp turns autoSync off, so no fix triggers a sync.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.SettingsStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Thread-safe lists, because EventBus and the callback may deliver from other threads.
     */
    private final List<TSLocation> posted = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private Application context;
    private ShadowLocationManager locationManager;

    private final TSLocationCallback callback = new TSLocationCallback() {
        @Override
        public void onLocation(TSLocation location) {
        }

        @Override
        public void onError(Integer errorCode) {
            errors.add(errorCode);
        }
    };

    @Subscribe
    public void onLocation(TSLocation location) {
        posted.add(location);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
    }

    @Test
    public void locationUpdatesAreStoredPostedAndAddToTheOdometer() throws Exception {
        EventBus.getDefault().register(this);
        try {
            // Passing a callback also requests a current fix; errors stays empty at the end, so no
            // error came back.
            TrackingService.startTracking(context, callback);
            Location first = TestSupport.location(45.50, -73.60);
            Location second = TestSupport.location(45.51, -73.60);
            // Both the wall clock and the elapsed-realtime clock move 5 s, so the second fix is
            // strictly newer than the first.
            second.setTime(first.getTime() + 5000);
            second.setElapsedRealtimeNanos(first.getElapsedRealtimeNanos() + 5_000_000_000L);
            locationManager.simulateLocation(first);
            // Waiting for the first fix before sending the second keeps them in order, so the
            // odometer adds their distance once.
            TestSupport.await(() -> posted.size() == 1);
            locationManager.simulateLocation(second);
            TestSupport.await(() -> posted.size() == 2);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // The expected distance comes from the same two coordinates, 0.01 degrees of latitude
        // apart, or about 1.1 km.
        float distance = TestSupport.location(45.50, -73.60).distanceTo(TestSupport.location(45.51, -73.60));
        // The odometer must match within 0.5 m.
        assertEquals(distance, TSConfig.getInstance(context).getOdometer(), 0.5);
        // The second posted location reports the odometer as it stood after that fix.
        assertEquals(distance, posted.get(1).toJson().getDouble("odometer"), 0.5);
        assertEquals(2, LocationDAO.getInstance(context).all().size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void locationServicesOffAreReported() {
        // With location disabled, startTracking must report ERROR_LOCATION_SERVICES_OFF exactly
        // once through the callback.
        locationManager.setLocationEnabled(false);
        assertFalse(SettingsStore.isLocationServiceEnabled(context));
        TrackingService.startTracking(context, callback);
        assertEquals(List.of(TrackingService.ERROR_LOCATION_SERVICES_OFF), errors);

        // Re-enabling shows that SettingsStore reads the live setting each time rather than a
        // cached value.
        locationManager.setLocationEnabled(true);
        assertTrue(SettingsStore.isLocationServiceEnabled(context));
    }

    @Test
    public void startedServiceResumesTrackingWhenEnabled() {
        TSConfig.getInstance(context).setEnabled(true);
        // Under Robolectric, startService only records the Intent, so the test checks the Intent
        // and then builds and starts the service itself.
        SettingsStore.startService(context);

        assertEquals(TrackingService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        // onStartCommand found the config enabled and registered exactly one GPS listener.
        assertEquals(1, locationManager.getLocationUpdateListeners().size());
    }
}
