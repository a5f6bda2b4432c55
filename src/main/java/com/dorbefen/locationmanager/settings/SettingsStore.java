/*
 * Holds the library's configuration as process-wide static fields backed by SharedPreferences,
 * driven by the settingSpecs registry. For each spec present in an incoming JSON object,
 * loadSettings reads and bounds-checks the value, may pass it through a setter found by
 * reflection, and assigns the static field named by the spec's key. It then queues the value in a
 * single preferences editor that is applied once at the end. applyPreferences resets fields to
 * spec defaults the same way, and buildJsonSettings reads stored values back into JSON for
 * logging. verifyPackage compares a digest built from the package name with a manifest meta-data
 * value, and reports failures to logcat and as a SettingsFailureEvent on the default EventBus.
 * Every method that reads or edits preferences needs that field assigned first.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.support.ServiceSupport;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so one set of values is shared by every caller in the process.
 */
public class SettingsStore {

    /**
     * These constants are computed once, when the class is initialized, by calling
     * Application.decode.
     */
    public static final String suffix = Application.decode("");
    public static final String url = Application.decode("");
    public static final String appKey = Application.decode("");
    public static final String defaultClientKey = Application.decode("");
    public static final String defaultSdkVersion = Application.decode("");
    public static final String defaultLicenseKey = Application.decode("");
    private static final String headerText = Application.decode("");
    public static final String defaultHostName = Application.decode("");
    public static final String defaultProvider = Application.decode("");
    public static final String prefix = "";
    public static final String dataset = "";
    public static final String versionName = "";
    public static final String defaultAppVersion = "";
    public static final String defaultTag = "";
    public static final String defaultAccountId = "";
    public static final String fallbackName = null;

    /**
     * Compile-time constants; among them only defaultLogLevel and defaultMaxHistory seed fields in
     * this class, namely logLevel and maxHistory further down.
     */
    public static final long defaultDurationMinutes = 5L;
    public static final float maxScale = 100.0F;
    public static final long defaultIntervalMs = 10000L;
    public static final int accuracyThreshold = 75;
    public static final boolean useBle = false;
    public static final int defaultMode = 0;
    public static final boolean useWifi = false;
    public static final int defaultStep = 1;
    public static final int unsetValue = -1;
    public static final boolean allowBackground = true;
    public static final boolean useSensor = false;
    public static final int unsetLimit = -1;
    public static final boolean debugFlag = false;
    public static final boolean enabledByDefault = true;
    public static final boolean persistFlag = false;
    public static final boolean resetFlag = false;
    public static final int unsetIndex = -1;
    public static final boolean testFlag = false;
    public static final int defaultLogLevel = 5;
    public static final int defaultMaxHistory = 3;
    public static final int defaultOffset = 0;
    public static final long defaultFastestIntervalMs = 1000L;
    public static final long defaultTimeoutMs = 10000L;
    public static final long defaultDelayMs = 1000L;
    public static final boolean autoStartDefault = true;
    public static final boolean stopDefault = false;
    public static final long defaultStartDelayMs = 0L;
    public static final int defaultPercent = 25;

    /**
     * Boxed wrapper constants, matching the Integer, Float and Boolean casts that readPreference
     * and writePreference apply to Object-typed setting values.
     */
    public static final Float defaultScale = 100.0F;
    public static final Float defaultDistance = 10.0F;
    public static final Integer defaultIntervalSeconds = 60;
    public static final Float defaultMultiplier = 1.0F;
    public static final Integer defaultThreshold = 25;
    public static final Boolean defaultDisabled = false;
    public static final Integer defaultOffsetValue = 0;
    public static final Integer defaultPeriodMs = 60000;
    public static final Integer defaultCount = 0;

    /**
     * Registry iterated in list order by loadSettings, applyPreferences and buildJsonSettings. A
     * spec's key must equal the name of a static field here for setFieldValue to succeed. Its type
     * code picks the branch: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON
     * array.
     */
    public static ArrayList<SettingSpec> settingSpecs = new ArrayList<>();
    /**
     * Rebuilt by each loadSettings call: it holds the keys found in the latest payload, minus any
     * whose read threw JSONException.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    /**
     * Fields from here down are the targets of setFieldValue. They are boxed, so getters that
     * return a primitive throw NullPointerException while their field is still null.
     */
    public static JSONArray geofenceArray;
    public static Boolean geofenceEnabled;
    public static String fallbackId;
    public static Integer geoRadius;

    public static Float scaleFactor;
    public static Integer notificationId;

    public static String provider;
    public static Integer desiredAccuracy;
    public static Integer locationTimeout;
    public static Float speedFactor;
    public static Float speedMultiplier;

    public static Integer distanceFilter;
    public static Integer minAccuracy;
    public static Integer smallDistance;
    public static Integer priority;
    public static Integer notifyInterval;

    public static ArrayList<Integer> activityTypes;

    /**
     * Long-valued settings; their getters unbox them to long.
     */
    public static Long sessionTime;
    public static Long elapsedMs;
    public static Long distanceThreshold;
    public static Boolean active;
    public static Boolean locationEnabled;
    public static Long lastUpdateTime;
    public static Long lastTrackedTime;
    public static Long lastSampleTime;
    public static Boolean foregroundService;
    public static Float baseRate;

    public static Boolean enabledFlag;
    public static Boolean enabledOverride;
    public static Boolean running;
    public static Boolean motionActive;
    public static Boolean motionDetectionEnabled;
    public static Boolean trackingEnabled;
    public static Boolean heartbeatEnabled;
    public static Boolean throttled;
    public static Boolean oreoChecked;

    public static String serverUrl;
    public static String packageId;
    public static String userAgent;
    public static Integer retryCount;
    public static String accountId;
    public static Boolean secure;
    public static String hostName;
    public static String licenseKey;
    public static String appVersion;
    public static String clientKey;
    public static String tag;

    public static Integer heartbeatInterval;
    public static String deviceId;

    /**
     * Seeded from the defaults so these two are non-null before any load; loadSettings hands both
     * to TSLog after every load.
     */
    public static Integer logLevel = defaultLogLevel;
    public static JSONObject locationJson;
    public static JSONObject extrasJson;
    public static JSONObject configJson;
    public static Boolean stopOnTerminate;
    public static Boolean headless;
    public static Integer batchSize;
    public static Boolean batchEnabled;
    public static Integer maxHistory = defaultMaxHistory;
    public static String sdkVersion;
    public static Boolean backgroundEnabled;
    public static Boolean wakeLock;
    public static Boolean autoSync;
    public static String apiKey;
    public static String authToken;
    public static Integer maxRetries;
    public static Boolean doNotDisturb;
    public static Boolean configured = false;

    /**
     * Set only through setInitialized, and read by isInitialized and by isTrackingEnabled, which
     * is false while it is true.
     */
    private static boolean initialized = false;
    /**
     * Set by markLoadStarted once verifyPackage has a digest instance; refreshSettings treats a
     * false value as a reason to reset to defaults.
     */
    private static boolean loadStarted = false;
    private static boolean hasSettings = false;
    private static boolean versionChecked = false;
    /**
     * Set to true by readMetaDataKey when the manifest value exists; nothing here sets it back to
     * false.
     */
    private static boolean keyPresent = false;
    /**
     * Recomputed on every verifyPackage call and read by logSettingsFailure to swap in fixed
     * texts.
     */
    private static boolean debugBuild = false;
    private static SharedPreferences preferences;
    /**
     * Becomes true at the end of the first loadSettings call and is exposed through isLoaded.
     */
    private static boolean loaded = false;

    /**
     * From API 26 (Android O) upward, this records true in oreoChecked and returns true. On older
     * releases it unboxes the stored flag, which throws while that field is null.
     */
    private static boolean checkOreo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return oreoChecked = true;
        return oreoChecked;
    }

    private static boolean getHeadless() {
        return headless;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Maps an empty account id to null. The field must be non-null, since isEmpty is called on it
     * directly.
     */
    private static String getAccountId() {
        if (!accountId.isEmpty()) {
            return accountId;
        } else {
            return null;
        }
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static String getTag() {
        return tag;
    }

    private static Integer getMinAccuracy() {
        return minAccuracy;
    }

    /**
     * Falls back to a fixed decoded value while userAgent has not been set.
     */
    private static String getUserAgent() {
        if (userAgent == null) {
            return Application.decode("");
        }
        return userAgent;
    }

    private static String getProvider() {
        return provider;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static boolean getRunning() {
        return running;
    }

    private static String getApiKey() {
        // Same empty-to-null mapping as getAccountId; a null apiKey throws here.
        if (!apiKey.isEmpty()) {
            return apiKey;
        } else {
            return null;
        }
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static long getSessionTime() {
        return sessionTime;
    }

    /**
     * Only two values, compared without regard to case, are accepted. Any other key is logged and
     * overwritten in the field with a fixed value, and that value is returned.
     */
    private static String validateLicenseKey() {
        if (!licenseKey.equalsIgnoreCase(Application.decode("")) && !licenseKey.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + licenseKey));
            licenseKey = Application.decode("");
        }
        return licenseKey;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getPriority() {
        return priority;
    }

    private static int getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    private static String getPackageId() {
        return packageId;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static Integer getLocationTimeout() {
        return locationTimeout;
    }

    /**
     * Prefers fallbackId and uses packageId only when fallbackId is empty; fallbackId must be
     * non-null.
     */
    private static String resolveId() {
        if (!fallbackId.isEmpty()) {
            return fallbackId;
        } else {
            return packageId;
        }
    }

    /**
     * Returns baseRate unchanged for a non-positive rate or while throttled. Otherwise it adds one
     * speedMultiplier share of baseRate for each step of 5 in rate.
     */
    private static float computeScaledRate(float rate) {
        if (rate <= 0 || isThrottled()) {
            return baseRate;
        }
        // Number of steps of 5, rounded to the nearest
        double base = rate / 5.0;
        // Adding 0.5 before flooring rounds halves upward: rate 12.5 gives floor(2.5 + 0.5) = 3,
        // while rate 12 gives floor(2.4 + 0.5) = 2.
        double stepCount = Math.floor(base + 0.5);
        float factor = (float) stepCount;
        if (factor < 0) factor = 0;
        // With baseRate 1.0, speedMultiplier 0.5 and factor 2, the result is 1.0 + 0.5 * 1.0 * 2 =
        // 2.0. Both fields are unboxed here, so both must be set.
        return baseRate + (speedMultiplier * baseRate * factor);
    }

    private static long getLastTrackedTime() {
        return lastTrackedTime;
    }

    /**
     * A linear search that only reflects the keys seen by the most recent loadSettings call.
     */
    private static Boolean isChangedKey(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Reads spec.key with the SharedPreferences getter that matches spec.type, falling back to
     * spec.defaultValue. An unknown type code returns null.
     */
    private static Object readPreference(SettingSpec spec) {
        Object property = null;
        try {
            switch (spec.type) {
                case 0:
                    // A string default is passed as its toString form, so a non-String default is
                    // still accepted.
                    property = preferences.getString(spec.key, spec.defaultValue == null ? null : spec.defaultValue.toString());
                    break;
                case 1:
                    // For types 1 to 4 the default must be a non-null wrapper of the matching
                    // type. A null default throws NullPointerException on unboxing, which is not
                    // caught here.
                    property = preferences.getInt(spec.key, (Integer) spec.defaultValue);
                    break;
                case 2:
                    property = preferences.getFloat(spec.key, (Float) spec.defaultValue);
                    break;
                case 3:
                    property = preferences.getBoolean(spec.key, (Boolean) spec.defaultValue);
                    break;
                case 4:
                    property = preferences.getLong(spec.key, (Long) spec.defaultValue);
                    break;
                case 5:
                    try {
                        // JSON settings are stored as text and parsed on every read; defaultValue
                        // must be non-null for its toString call.
                        property = new JSONObject(preferences.getString(spec.key, spec.defaultValue.toString()));
                    } catch (JSONException e) {
                        // Malformed stored text is logged and replaced by an empty object, so
                        // callers still get a JSONObject.
                        TSLog.logger.error(TSLog.error(Application.decode("") + spec.key));
                        property = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        property = new JSONArray(preferences.getString(spec.key, spec.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + spec.key));
                        property = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + spec.key + Application.decode("")));
            property = spec.defaultValue;
        }
        return property;
    }

    /**
     * A null property becomes the spec default. With no setterName the value is returned as is.
     * Otherwise the static setter is invoked and its return value replaces the property; any
     * reflection failure yields null.
     */
    private static Object invokeSetter(Object property, SettingSpec spec) {
        if (property == null) property = spec.defaultValue;
        if (spec.setterName == null) return property;

        Method method = null;
        try {
            switch (spec.type) {
                case 0:
                    // getDeclaredMethod matches parameter types exactly. A setter declared with a
                    // primitive parameter, such as setSecure(boolean), is not found for this boxed
                    // lookup and ends in the NoSuchMethodException branch.
                    method = SettingsStore.class.getDeclaredMethod(spec.setterName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getDeclaredMethod(spec.setterName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getDeclaredMethod(spec.setterName, Float.class);
                    break;
                case 3:
                    method = SettingsStore.class.getDeclaredMethod(spec.setterName, Boolean.class);
                    break;
                case 4:
                    method = SettingsStore.class.getDeclaredMethod(spec.setterName, Long.class);
                    break;
            }

            // For types 5 and 6 no lookup happens, so method stays null and spec.defaultValue is
            // returned instead of property. The receiver argument is ignored for static methods,
            // and Method.invoke returns null when the setter is void.
            property = (method != null) ? method.invoke(SettingsStore.class, property) : spec.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            property = null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            property = null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            property = null;
        }
        return property;
    }

    /**
     * Callers check json.has first, because json.get throws JSONException for a missing key. That
     * exception, like any from the typed getters, propagates to loadSettings.
     */
    private static Object readFromJson(JSONObject json, SettingSpec spec) throws JSONException {
        Object property = json.get(spec.key);
        // org.json's NULL sentinel reports equality with null, so an explicit JSON null yields the
        // spec default.
        if (property.equals(null)) return spec.defaultValue;
        try {
            switch (spec.type) {
                // Types 0, 5 and 6 have no case, so they keep the raw value json.get returned.
                case 1:
                    property = json.getInt(spec.key);
                    break;
                case 2:
                    property = (float) json.getDouble(spec.key);
                    break;
                case 3:
                    property = json.getBoolean(spec.key);
                    break;
                case 4:
                    property = json.getLong(spec.key);
                    break;
            }
        } catch (NumberFormatException e) {
            // The fallback is logged with the key, the rejected value and the default that
            // replaces it.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + spec.key + Application.decode("") + property + Application.decode("") + spec.defaultValue + Application.decode("")));
            return spec.defaultValue;
        }

        // Only types 1, 2 and 4 are bounded, and only from below. minValue must be the same
        // wrapper type as the value, or the casts below throw ClassCastException.
        if (spec.minValue == null) return property;
        Object guard = null;

        switch (spec.type) {
            case 1:
                // With minValue 0 and an incoming -5, guard becomes 0; the value is logged and
                // clamped to 0.
                guard = ((Integer) property < (Integer) spec.minValue) ? spec.minValue : null;
                break;
            case 2:
                guard = ((Float) property < (Float) spec.minValue) ? spec.minValue : null;
                break;
            case 4:
                guard = ((Long) property < (Long) spec.minValue) ? spec.minValue : null;
                break;
        }

        if (guard != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + spec.key + Application.decode("") + property + Application.decode("") + guard));
            property = guard;
        }
        return property;
    }

    /**
     * Updates the field first and then persists it. apply changes the in-memory preferences at
     * once and writes to disk in the background.
     */
    private static void setLastUpdateTime(long value) {
        lastUpdateTime = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.decode(""), lastUpdateTime);
        editor.apply();
    }

    private static void setRunning(Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        running = value;
        // The Boolean is unboxed for putBoolean, so passing null throws after running has already
        // been assigned.
        editor.putBoolean(Application.decode(""), running);
        editor.apply();
    }

    private static void setScaleFactor(Float value) {
        scaleFactor = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.decode(""), scaleFactor);
        editor.apply();
    }

    /**
     * Unlike the setters around it, this one changes only the field and writes nothing to
     * preferences.
     */
    private static void setDesiredAccuracy(Integer value) {
        desiredAccuracy = value;
    }

    /**
     * Only queues a write in the caller's editor, which the caller must apply. Types 1 to 4 unbox
     * property, so a null there throws NullPointerException.
     */
    private static void writePreference(Object property, SettingSpec spec, SharedPreferences.Editor editor) {
        switch (spec.type) {
            case 0:
                // SharedPreferences treats putString with null as removing the key.
                editor.putString(spec.key, property == null ? null : property.toString());
                break;
            case 1:
                editor.putInt(spec.key, (Integer) property);
                break;
            case 2:
                editor.putFloat(spec.key, (Float) property);
                break;
            case 3:
                editor.putBoolean(spec.key, (Boolean) property);
                break;
            case 4:
                editor.putLong(spec.key, (Long) property);
                break;
            case 5:
            case 6:
                // JSON values are stored as their text form, which readPreference parses back for
                // types 5 and 6.
                editor.putString(spec.key, property.toString());
                break;
        }
    }

    /**
     * In debuggable builds the caller's title and description are replaced by fixed texts before
     * being framed and posted.
     */
    private static void logSettingsFailure(String title, String description) {
        if (debugBuild) {
            title = Application.decode("");
            description = Application.decode("");
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(TSLog.header(title));
        buffer.append(TSLog.boxRow(description));

        // The framed text goes to logcat. The same title and description are then posted to the
        // default EventBus as a SettingsFailureEvent for any subscriber.
        Log.i(Application.decode(""), buffer.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(title, description));
    }

    private static void loadSettings(JSONObject json) {
        // Cleared first so changedKeys describes only this payload. Fields for specs that are
        // skipped or absent keep their previous values.
        changedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < settingSpecs.size(); index++) {
            SettingSpec spec = settingSpecs.get(index);
            if (spec.skipJson) continue;

            if (!json.has(spec.key)) continue;

            try {
                // The key is recorded before reading, so the catch block below can remove it when
                // the read fails.
                changedKeys.add(spec.key);
                Object property = readFromJson(json, spec);
                Object value = invokeSetter(property, spec);
                // The field receives the setter's result, while writePreference stores the
                // validated value from before the setter.
                setFieldValue(value, spec);
                writePreference(property, spec, editor);
            } catch (JSONException e) {
                changedKeys.remove(spec.key);
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
            }
        }

        // Pushed to TSLog once after the loop, so a payload that changes the log level takes
        // effect only when all specs are processed.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // A single apply commits every write queued in the loop.
        editor.apply();
        loaded = true;
    }

    private static void setInitialized(boolean flag) {
        initialized = flag;
    }

    public static boolean checkSignature(Context context) {
        return verifyPackage(context);
    }

    private static String getAppVersion() {
        return appVersion;
    }

    /**
     * Folds codes into a small set: -2, -1 and 0 map to 100, 10 maps to 102, 100 to 104, and 1000
     * and 3000 to 105. Any other code, such as 500, maps to 102. A null argument throws on
     * unboxing.
     */
    private static Integer mapErrorCode(Integer code) {
        switch (code) {
            case -2:
                return 100;
            case -1:
                return 100;
            case 0:
                return 100;
            case 10:
                return 102;
            case 100:
                return 104;
            case 1000:
                return 105;
            case 3000:
                return 105;
        }
        return 102;
    }

    private static void setBaseRate(float value) {
        baseRate = value;
    }

    /**
     * When versionChecked is set, verifyPackage runs again and its result is discarded. Otherwise
     * a non-debuggable app is reset to spec defaults if any of loadStarted, hasSettings or
     * keyPresent is false. For example, a release build without the manifest key has keyPresent
     * false and gets defaults.
     */
    private static void refreshSettings(Context context) {
        if (versionChecked) {
            verifyPackage(context);
        } else {
            if (!isDebuggable(context) && (!loadStarted || !hasSettings || !keyPresent)) {
                applyPreferences();
            }
        }
    }

    /**
     * Looks up the static field named exactly spec.key and assigns it. The object argument of
     * Field.set is ignored for static fields. A value whose type does not fit the field throws
     * IllegalArgumentException, which is not caught here.
     */
    private static void setFieldValue(Object property, SettingSpec spec) {
        try {
            Field classField = SettingsStore.class.getDeclaredField(spec.key);
            classField.set(classField, property);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + spec.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + spec.key));
            e.printStackTrace();
        }
    }

    private static void setHostName(String value) {
        hostName = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.decode(""), hostName);
        editor.apply();
    }

    private static void setBackgroundEnabled(boolean value) {
        backgroundEnabled = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean getActive() {
        return active;
    }

    private static String getAuthToken() {
        return authToken;
    }

    /**
     * True only while trackingEnabled is true and initialized is still false; a null
     * trackingEnabled throws on unboxing.
     */
    private static boolean isTrackingEnabled() {
        return trackingEnabled && !initialized;
    }

    /**
     * Reads a string from this app's manifest meta-data. It returns null when the entry is
     * missing, and also when the app has no meta-data bundle, since the NullPointerException from
     * a null metaData is caught.
     */
    private static String readMetaDataKey(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String key = appInfo.metaData.getString(Application.decode(""));
            if (key == null) return null;
            keyPresent = true;
            return key;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Each case assigns the value it matched, so the argument is returned unchanged; a null
     * argument throws on unboxing.
     */
    private static Integer normalizeMode(Integer mode) {
        switch (mode) {
            case -2:
                mode = -2;
                break;
            case -1:
                mode = -1;
                break;
            case 0:
                mode = 0;
                break;
            case 1:
                mode = 1;
                break;
            case 2:
                mode = 2;
                break;
        }
        return mode;
    }

    private static void setDeviceId(String value) {
        deviceId = value;
    }

    private static void setSecure(boolean value) {
        secure = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static Float getScaleFactor() {
        return scaleFactor;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    /**
     * Removes the characters matched by one decoded pattern, splits on another, and maps each
     * token, ignoring case, to one of the codes 0, 1, 2, 8 or 7. Unrecognized tokens are logged
     * and skipped, and order and duplicates are kept. For example, three tokens whose second is
     * unknown give a two-element list in input order.
     */
    private static ArrayList<Integer> parseActivityTypes(String input) {
        String trimmed = input.replaceAll(Application.decode(""), "");
        List<String> items = Arrays.asList(trimmed.split(Application.decode("")));
        ArrayList<Integer> types = new ArrayList<>();
        for (String token : items) {
            int detected;
            if (token.equalsIgnoreCase(Application.decode(""))) {
                detected = 0;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                detected = 1;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                detected = 2;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                detected = 8;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                detected = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + token));
                continue;
            }
            types.add(detected);
        }
        return types;
    }

    /**
     * The flag mask is read by reflection from a static ApplicationInfo field and tested against
     * the app's flags. Any lookup failure leaves the result false, and an unknown package does so
     * without logging.
     */
    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        String packageName = context.getPackageName();
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            debuggable = (flags & field.getInt(field)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return debuggable;
    }

    private static JSONObject getLocationJson() {
        return locationJson;
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        return ServiceSupport.isEnabled(context);
    }

    private static boolean hasValidHeartbeat() {
        // Both fields are unboxed, so a null heartbeatEnabled or notificationId throws.
        return heartbeatEnabled && notificationId != 0;
    }

    private static Integer getGeoRadius() {
        return geoRadius;
    }

    public static void startService(Context context) {
        ServiceSupport.start(context);
    }

    private static JSONArray getGeofenceArray() {
        return geofenceArray;
    }

    private static String getClientKey() {
        return clientKey;
    }

    /**
     * Returns true only when the computed digest text matches the manifest value, ignoring case.
     * Each failure path posts a failure through logSettingsFailure and returns false.
     */
    private static boolean verifyPackage(Context context) {
        // Computed first so that every failure message below already reflects the debuggable
        // state.
        debugBuild = isDebuggable(context);

        String packageName = context.getPackageName();
        String metaHash = readMetaDataKey(context);
        if (metaHash == null) {
            logSettingsFailure(Application.decode(""), Application.decode(""));
            return false;
        }

        MessageDigest digest = null;
        try {
            // If no provider offers the named algorithm, getInstance throws and digest stays null.
            digest = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            // digest stays null and is reported below
        }
        if (digest == null) {
            logSettingsFailure(Application.decode(""), packageName);
            return false;
        }

        // loadStarted is set only after a digest instance exists, so early failures leave
        // refreshSettings treating the load as not started.
        markLoadStarted();

        try {
            // The hashed input is the package name followed by two fixed decoded parts, encoded
            // with a named charset. An unsupported charset lands in the catch below.
            byte[] hash = digest.digest((packageName + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
            // Signum 1 makes BigInteger read the bytes as an unsigned magnitude. The width passed
            // to the format is two per digest byte, for example 64 for a 32-byte digest.
            String hashHex = String.format(Application.decode("") + (hash.length * 2) + Application.decode(""), new BigInteger(1, hash));
            if (hashHex.equalsIgnoreCase(metaHash)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }
        logSettingsFailure(Application.decode(""), packageName);
        return false;
    }

    private static boolean getSecure() {
        return secure;
    }

    private static boolean isConfigured() {
        return configured;
    }

    private static boolean getAutoSync() {
        return autoSync;
    }

    private static long getDistanceThreshold() {
        return distanceThreshold;
    }

    /**
     * Includes only keys that actually exist in preferences, so specs that were never written are
     * left out rather than shown with their defaults.
     */
    private static JSONObject buildJsonSettings() {
        JSONObject json = new JSONObject();
        int count = settingSpecs.size();
        for (int index = 0; index < count; index++) {
            SettingSpec spec = settingSpecs.get(index);
            if (!preferences.contains(spec.key)) continue;

            Object value = readPreference(spec);
            // Floats go through their decimal string form, so a stored 0.1f appears as 0.1 and not
            // as the widened 0.10000000149011612.
            if (spec.type == 2) value = Double.valueOf(value.toString());
            try {
                json.put(spec.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") + spec.key + Application.decode("")), e);
            }
        }
        return json;
    }

    private static Integer getSmallDistance() {
        return smallDistance;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static float getSpeedFactor() {
        return speedFactor;
    }

    private static Integer getNotifyInterval() {
        return notifyInterval;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static boolean getMotionDetectionEnabled() {
        return motionDetectionEnabled;
    }

    private static boolean isThrottled() {
        return throttled;
    }

    private static boolean getLocationEnabled() {
        return locationEnabled;
    }

    private static boolean getEnabledFlag() {
        return enabledFlag;
    }

    private static long getLastSampleTime() {
        return lastSampleTime;
    }

    private static float getBaseRate() {
        return baseRate;
    }

    private static String getHostName() {
        return hostName;
    }

    private static float getSpeedMultiplier() {
        return speedMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean getEnabledOverride() {
        return enabledOverride;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static boolean getBackgroundEnabled() {
        return backgroundEnabled;
    }

    private static void clearState() {
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getElapsedMs() {
        return elapsedMs;
    }

    /**
     * Compares hostName with a fixed decoded value, ignoring case; hostName must be non-null.
     */
    private static boolean isDefaultHostName() {
        return hostName.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean getMotionActive() {
        return motionActive;
    }

    /**
     * If formatting the JSON fails, the summary is still logged at info level with only its header
     * and closing text.
     */
    private static void logSettingsSummary() {
        StringBuffer buffer = new StringBuffer(4096);

        JSONObject json;
        buffer.append(TSLog.header(Application.decode("")));
        try {
            json = buildJsonSettings();
            buffer.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        buffer.append(Application.decode(""));
        TSLog.logger.info(buffer.toString());
    }

    private static boolean getWakeLock() {
        return wakeLock;
    }

    /**
     * Resets each spec to its default through the setter, the field and the editor. A spec is
     * skipped only when its key is already stored and it is marked keepExisting. All writes are
     * committed by one apply, and loaded is left unchanged.
     */
    private static void applyPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < settingSpecs.size(); index++) {
            SettingSpec spec = settingSpecs.get(index);
            boolean keep = preferences.contains(spec.key) && spec.keepExisting;
            if (keep) continue;

            Object value = invokeSetter(spec.defaultValue, spec);
            setFieldValue(value, spec);
            writePreference(spec.defaultValue, spec, editor);
        }
        editor.apply();
    }

    private static boolean getBatchEnabled() {
        return batchEnabled;
    }

    private static void markLoadStarted() {
        loadStarted = true;
    }

    private static boolean getForegroundService() {
        return foregroundService;
    }

    private static boolean getGeofenceEnabled() {
        return geofenceEnabled;
    }

    private static boolean getDoNotDisturb() {
        return doNotDisturb;
    }
}
