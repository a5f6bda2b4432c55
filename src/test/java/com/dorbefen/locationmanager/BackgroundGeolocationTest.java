/*
 * Robolectric tests of BackgroundGeolocation against the application Context: geofence validation,
 * geofence removal, the row cap on stored locations and a failing sync. A shared TSCallback
 * records failure messages in a thread-safe list, because some calls report from the library's
 * thread pool. Every test uses the one BackgroundGeolocation instance obtained in setUp.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import appserver.AppServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {
    /**
     * A CopyOnWriteArrayList, because failures may be added from pool threads while the test
     * thread reads them.
     */
    private final List<String> failures = new CopyOnWriteArrayList<>();
    private Context context;
    private BackgroundGeolocation bgGeo;

    private final TSCallback callback = new TSCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(String error) {
            failures.add(error);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        bgGeo = BackgroundGeolocation.getInstance(context);
    }

    @Test
    public void geofenceBuilderRefusesIncompleteGeofences() {
        // Each builder omits or breaks one field (the identifier, the longitude, then a radius of
        // 0), and each must throw.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2).setRadius(0).build());
    }

    @Test
    public void emptyRemoveListRemovesAllGeofences() throws Exception {
        TSGeofence.Builder builder = new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100);
        // One builder is reused, so a and b differ only in their identifier.
        bgGeo.addGeofences(Arrays.asList(builder.setIdentifier("a").build(), builder.setIdentifier("b").build()), callback);
        bgGeo.removeGeofence("c", callback);
        // The only expected failure is removing the unknown identifier c; adding a and b reports
        // none.
        assertEquals(1, failures.size());

        // An empty list is taken to mean remove all, so both a and b are gone afterwards.
        bgGeo.removeGeofences(Collections.emptyList(), callback);
        assertTrue(GeofenceDAO.getInstance(context).all().isEmpty());
    }

    @Test
    public void storedLocationsAreCappedAtMaxRecordsToPersist() throws Exception {
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2));
        LocationDAO dao = LocationDAO.getInstance(context);
        for (int i = 0; i < 3; i++) {
            dao.persist(new TSLocation(context, TestSupport.location(i, 0), "unknown"));
        }
        List<LocationModel> records = dao.all();
        assertEquals(2, records.size());
        // Three rows with latitudes 0, 1 and 2 leave two, and the first of those has latitude 1,
        // so the oldest row was the one dropped.
        assertEquals(1, records.get(0).json.getJSONObject("coords").getDouble("latitude"), 0);
    }

    @Test
    public void failedSyncKeepsTheRows() throws Exception {
        AppServer server = new AppServer();
        // The local server answers 500, which the sync must report as a failure.
        server.status = 500;
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.getUrl()));
        LocationDAO.getInstance(context).persist(new TSLocation(context, TestSupport.location(1, 2), "unknown"));
        try {
            bgGeo.sync(new TSSyncCallback() {
                @Override
                public void onSuccess(List<LocationModel> records) {
                }

                @Override
                public void onFailure(String error) {
                    failures.add(error);
                }
            });
            // Sync reports on another thread, so the test polls until a failure arrives.
            TestSupport.await(() -> !failures.isEmpty());
        } finally {
            // Stopped in finally, so a timeout still frees the server.
            server.stop();
        }
        // The server received exactly one request, yet the row stays stored because the post
        // failed.
        assertEquals(1, server.received.size());
        assertEquals(1, LocationDAO.getInstance(context).all().size());
    }
}
