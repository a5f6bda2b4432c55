/*
 * Hands out increasing task ids, each paired with a partial wake lock kept in a concurrent map.
 * The lock lasts until stopBackgroundTask removes and releases it or its 60-second time-out
 * lapses. Callers must pass the id returned by startBackgroundTask back to stop.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the device awake while a background task runs: each task holds a partial wake lock with a time-out.
 */
public class BackgroundTaskManager {
    private static final long TIMEOUT_MS = 60000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, PowerManager.WakeLock> tasks = new ConcurrentHashMap<>();

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public int startBackgroundTask(Context context) {
        // Ids start at 1 and are never reused while the process lives; the lock tag carries the
        // id, for example TSLocationManager:task1.
        int taskId = lastId.incrementAndGet();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TSLog.TAG + ":task" + taskId);
        wakeLock.acquire(TIMEOUT_MS);
        tasks.put(taskId, wakeLock);
        TSLog.logger.debug("Background task started: " + taskId);
        return taskId;
    }

    public void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown or repeated id finds nothing here. A lock that its time-out has already freed
        // is dropped from the map without a release call.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            TSLog.logger.debug("Background task stopped: " + taskId);
        }
    }
}
