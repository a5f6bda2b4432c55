/*
 * Filters messages by a volatile log level and writes those that pass to logcat. Once setContext
 * has supplied a Context, it also inserts them with a timestamp into the database's log table.
 * setContext and setMaxHistory both prune rows older than maxHistory days. uploadLog later reads
 * chosen rows back on the library's thread pool and posts them as one JSON body. The static error,
 * warn, header and boxRow helpers only format text and log nothing themselves.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.settings.SettingsStore;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's log: each message goes to android.util.Log and, once the library has a Context,
 * to the log table of its database, from where it can be uploaded or destroyed.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    public static final String TABLE = "log";
    /**
     * LEVELS and PRIORITIES are indexed by the same level number, from 0 OFF to 5 VERBOSE; for
     * example, level 2 is stored as WARN and printed at Log.WARN.
     */
    private static final String[] LEVELS = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};
    private static final int[] PRIORITIES = {Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};

    public static final Logger logger = new Logger();

    private static volatile Context context;
    private static volatile int logLevel = SettingsStore.defaultLogLevel;
    private static volatile int maxHistory = SettingsStore.defaultMaxHistory;

    /**
     * Each method passes its fixed level to log, from error at 1 to debug at 4; nothing here emits
     * level 5.
     */
    public static class Logger {
        public void error(String message) {
            log(1, message, null);
        }

        public void error(String message, Throwable error) {
            log(1, message, error);
        }

        public void warn(String message) {
            log(2, message, null);
        }

        public void info(String message) {
            log(3, message, null);
        }

        public void debug(String message) {
            log(4, message, null);
        }
    }

    private static void log(int level, String message, Throwable error) {
        // A message passes when its level is at most logLevel. So logLevel 3 keeps error, warn and
        // info and drops debug, while logLevel 0 drops everything because every Logger method uses
        // 1 or more.
        if (level > logLevel) {
            return;
        }
        if (error != null) {
            // The stack trace is appended before both outputs, so logcat and the stored row carry
            // the same text.
            message += "\n" + Log.getStackTraceString(error);
        }
        Log.println(PRIORITIES[level], TAG, message);
        // Reads the volatile field once, so the null check and the insert use the same Context
        // even if setContext runs in between.
        Context appContext = context;
        if (appContext != null) {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", LEVELS[level]);
            values.put("message", message);
            DatabaseHelper.getDatabase(appContext).insert(TABLE, null, values);
        }
    }

    public static void setContext(Context appContext) {
        // Pruning runs only when the Context actually changes, so repeated calls with the same one
        // delete nothing.
        if (context != appContext) {
            context = appContext;
            prune();
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    // The number of days that log rows are kept.
    public static void setMaxHistory(int days) {
        maxHistory = days;
        prune();
    }

    private static void prune() {
        Context appContext = context;
        if (appContext != null) {
            // With maxHistory 3, rows stamped more than three days before now are deleted; with 0,
            // every row older than this instant goes.
            long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxHistory);
            DatabaseHelper.getDatabase(appContext).delete(TABLE, "timestamp < ?", new String[]{String.valueOf(oldest)});
        }
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * Produces a leading newline, a top border, the title row and a divider, each border ending in
     * a newline, so boxRow lines can follow directly.
     */
    public static String header(String title) {
        String line = "════════════════════════════════════════════\n";
        return "\n╔" + line + "║ " + title + "\n╠" + line;
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    // Posts the log rows that the query chooses to url as JSON.
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // The work runs on the library's pool, so the callback fires on a pool thread and never on
        // the caller's thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONArray rows = new JSONArray();
                SQLiteDatabase db = DatabaseHelper.getDatabase(context);
                // try-with-resources closes the cursor whether the post succeeds or throws.
                try (Cursor cursor = query.query(db, TABLE)) {
                    while (cursor.moveToNext()) {
                        rows.put(new JSONObject()
                                .put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")))
                                .put("level", cursor.getString(cursor.getColumnIndexOrThrow("level")))
                                .put("message", cursor.getString(cursor.getColumnIndexOrThrow("message"))));
                    }
                    int status = HttpService.post(url, new JSONObject().put("logs", rows).toString());
                    // Any 2xx counts as success. For example, 204 gives onSuccess, while 302 or
                    // 500 gives onFailure with text such as HTTP 500.
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP " + status);
                    }
                } catch (IOException | JSONException e) {
                    // String.valueOf turns a null exception message into the text null rather than
                    // passing null to the callback.
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
