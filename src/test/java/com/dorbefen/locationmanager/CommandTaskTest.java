/*
 * Robolectric tests of CommandTask's queue. Tracking is started before each test, then batches of
 * commands are enqueued, and their effect on the location listeners, the enabled flag and the
 * error log is checked.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private Context context;
    private ShadowLocationManager locationManager;

    @Before
    public void startTracking() {
        context = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        TrackingService.startTracking(context, null);
        // Starting with a null callback registers exactly one GPS listener; this is the baseline
        // that a stop command must remove.
        assertEquals(1, locationManager.getLocationUpdateListeners().size());
    }

    @Test
    public void unknownActionIsLoggedAndTheQueueGoesOnToStop() throws Exception {
        // Every command name is hidden and reads "", so "" is the stop command.
        CommandTask.enqueue(context, new JSONArray("[[\"fly\", 1], [\"\"]]"));

        // The queue runs asynchronously, so the test waits until no listener remains.
        TestSupport.await(() -> locationManager.getLocationUpdateListeners().isEmpty());
        assertFalse(TSConfig.getInstance(context).getEnabled());
        // fly is unknown, yet the queue still reaches the stop command after it, and the error log
        // names it.
        assertTrue(TestSupport.loggedError("fly"));
    }

    @Test
    public void emptyCommandIsLoggedAndStopsNothing() throws Exception {
        // Neither an empty batch nor a batch holding one empty command may stop tracking.
        CommandTask.enqueue(context, new JSONArray());
        CommandTask.enqueue(context, new JSONArray("[[]]"));

        // The empty command is logged as an error whose text contains the empty string.
        assertTrue(TestSupport.loggedError(""));
        assertTrue(TSConfig.getInstance(context).getEnabled());
        assertEquals(1, locationManager.getLocationUpdateListeners().size());
    }
}
