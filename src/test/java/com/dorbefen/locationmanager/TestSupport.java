/*
 * Helpers shared by the tests: a polling wait, a search of captured logcat for error lines, and a
 * factory for fixed-accuracy locations.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.fail;

import android.location.Location;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

public class TestSupport {
    // Waits for work that the library runs on its thread pool.
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 s of real time, then fails the test.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static boolean loggedError(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TSLog.TAG)) {
            // Only Log.ERROR lines under TSLog.TAG count; warn or info lines with the same text do
            // not match.
            if (item.type == Log.ERROR && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy 5 m and the current time give every location the same quality, so tests differ
        // only in coordinates.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
