/*
 * Holds the tracking settings and state in static fields shared by the whole process. init must
 * supply the SharedPreferences before load or any setter can reach storage. load parses the saved
 * config JSON, turns it into one typed Bundle entry per SettingEntry in ENTRIES, and reads the
 * five state values. Getters read that Bundle with each entry's default as fallback, object
 * entries are kept as JSON text and parsed again on every read, and each state setter updates its
 * field and writes it straight through to the preferences.
 */
package com.dorbefen.locationmanager.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.Request;
import com.dorbefen.locationmanager.TSLog;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static store of the settings (read from the config JSON the adapter saves in the shared
 * preferences) and of the tracking state (kept in the same preferences).
 */
public class Settings {

    /** Locations less accurate than this (in metres) are kept out of the odometer. */
    public static final float MAXIMUM_LOCATION_ACCURACY = 100f;

    /**
     * Each entry pairs a config key with a type and, for most, a default; the type decides how put
     * stores the value and which typed getter reads it.
     */
    private static final SettingEntry URL               = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_STRING);
    private static final SettingEntry HTTP_METHOD       = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_ENUM, StringDecoder.decrypt(""));
    private static final SettingEntry PARAMS            = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_OBJECT);
    private static final SettingEntry HEADERS           = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_OBJECT);
    private static final SettingEntry EXTRAS            = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_OBJECT);
    private static final SettingEntry BATCH_SYNC        = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry MAX_BATCH_SIZE    = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, -1);
    private static final SettingEntry AUTO_SYNC         = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, true);
    private static final SettingEntry SCHEDULE          = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_OBJECT);
    private static final SettingEntry LOCATION_TIMEOUT  = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, 60);
    private static final SettingEntry DESIRED_ACCURACY  = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, 10);
    private static final SettingEntry DISTANCE_FILTER   = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_FLOAT, 10f);
    private static final SettingEntry DEFER_TIME        = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_LONG, 0L);
    private static final SettingEntry UPDATE_INTERVAL   = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_LONG, 1000L);
    private static final SettingEntry FASTEST_INTERVAL  = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_LONG, 1000L);
    private static final SettingEntry HEARTBEAT_INTERVAL = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, 0);
    private static final SettingEntry STOP_TIMEOUT      = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_LONG, 5L);
    private static final SettingEntry STOP_AFTER_MINUTES = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, 0);
    private static final SettingEntry STATIONARY_RADIUS = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_FLOAT, 25f);
    private static final SettingEntry ACTIVITY_INTERVAL = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_LONG, 10000L);
    private static final SettingEntry MIN_CONFIDENCE    = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, 50);
    private static final SettingEntry TRIGGER_ACTIVITIES = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_OBJECT);
    private static final SettingEntry MAX_DAYS_TO_PERSIST = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, 1);
    private static final SettingEntry MAX_RECORDS_TO_PERSIST = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_INT, -1);
    private static final SettingEntry RELOAD_ON_MOTION_CHANGE = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry RELOAD_ON_LOCATION_CHANGE = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry RELOAD_ON_GEOFENCE = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry RELOAD_ON_HEARTBEAT = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry RELOAD_ON_BOOT    = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry STOP_ON_TERMINATE = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, true);
    private static final SettingEntry FOREGROUND_SERVICE = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry NOTIFICATION_TITLE = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_STRING);
    private static final SettingEntry NOTIFICATION_TEXT = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_STRING);
    private static final SettingEntry NOTIFICATION_ICON = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_STRING);
    private static final SettingEntry NOTIFICATION_COLOR = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_STRING);
    private static final SettingEntry DEBUG             = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry DISABLE_ELASTICITY = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);
    private static final SettingEntry DISABLE_STOP_DETECTION = new SettingEntry(StringDecoder.decrypt(""), SettingEntry.TYPE_BOOLEAN, false);

    /**
     * Only entries listed here are loaded from the config and shown by getState; an entry left out
     * would always read as its default.
     */
    private static final SettingEntry[] ENTRIES = {
            URL, HTTP_METHOD, PARAMS, HEADERS, EXTRAS, BATCH_SYNC, MAX_BATCH_SIZE, AUTO_SYNC, SCHEDULE,
            LOCATION_TIMEOUT, DESIRED_ACCURACY, DISTANCE_FILTER, DEFER_TIME, UPDATE_INTERVAL, FASTEST_INTERVAL,
            HEARTBEAT_INTERVAL, STOP_TIMEOUT, STOP_AFTER_MINUTES, STATIONARY_RADIUS, ACTIVITY_INTERVAL,
            MIN_CONFIDENCE, TRIGGER_ACTIVITIES, MAX_DAYS_TO_PERSIST, MAX_RECORDS_TO_PERSIST,
            RELOAD_ON_MOTION_CHANGE, RELOAD_ON_LOCATION_CHANGE, RELOAD_ON_GEOFENCE, RELOAD_ON_HEARTBEAT,
            RELOAD_ON_BOOT, STOP_ON_TERMINATE, FOREGROUND_SERVICE, NOTIFICATION_TITLE, NOTIFICATION_TEXT,
            NOTIFICATION_ICON, NOTIFICATION_COLOR, DEBUG, DISABLE_ELASTICITY, DISABLE_STOP_DETECTION
    };

    // The activities that count as moving, and their names in the config's trigger list.
    private static final int[] MOVING_TYPES = {
            DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING, DetectedActivity.RUNNING
    };
    /**
     * Kept in the same order as MOVING_TYPES, because getTriggerActivities pairs the two arrays by
     * index.
     */
    private static final String[] MOVING_NAMES = {
            StringDecoder.decrypt(""), StringDecoder.decrypt(""), StringDecoder.decrypt(""),
            StringDecoder.decrypt(""), StringDecoder.decrypt("")
    };

    // Preference keys: the config JSON (written by the adapter) and the state.
    private static final String KEY_CONFIG              = StringDecoder.decrypt("");
    private static final String KEY_ENABLED             = StringDecoder.decrypt("");
    private static final String KEY_IS_MOVING           = StringDecoder.decrypt("");
    private static final String KEY_ODOMETER            = StringDecoder.decrypt("");
    private static final String KEY_TRACKING_MODE       = StringDecoder.decrypt("");
    private static final String KEY_SCHEDULER_ENABLED   = StringDecoder.decrypt("");

    private static final String TRACKING_MODE_LOCATION  = StringDecoder.decrypt("");

    /** The settings of the loaded config, one typed value per entry. */
    public static Bundle values = new Bundle();

    private static SharedPreferences prefs;
    private static boolean enabled = false;
    private static boolean isMoving = false;
    private static float odometer = 0;
    /**
     * These initial values hold only until load reads the stored state.
     */
    private static String trackingMode = TRACKING_MODE_LOCATION;
    private static boolean schedulerEnabled = false;
    /**
     * Never written to the preferences, so it lasts only as long as the process, and reset clears
     * it.
     */
    private static boolean disableAutoSync = false;

    /**
     * Changed only by activityIsLoaded.
     */
    private static boolean valid = false;
    private static boolean warning = false;

    public static void init(SharedPreferences preferences) {
        prefs = preferences;
    }

    /**
     * Reads the saved config and the state from the preferences. A setting that is missing from
     * the config, or of another type there, takes its default.
     */
    public static void load() {
        // Without init, load still runs over an empty map, so every setting and every state value
        // takes its default.
        Map<String, ?> stored = (prefs != null) ? prefs.getAll() : Collections.<String, Object>emptyMap();
        JSONObject config = new JSONObject();
        Object text = stored.get(KEY_CONFIG);
        if (text instanceof String) {
            try {
                // A config that fails to parse is logged and replaced by the empty object, which
                // again gives all defaults.
                config = new JSONObject((String) text);
            } catch (JSONException e) {
                TSLog.logError(StringDecoder.decrypt("") + e.getMessage());
            }
        }
        // Filled into a fresh Bundle rather than the current one, so settings dropped from the
        // config do not linger from an earlier load.
        Bundle loaded = new Bundle();
        for (SettingEntry entry : ENTRIES) {
            put(loaded, entry, config.opt(entry.name));
        }
        values = loaded;

        // read keeps a stored value only if it has the fallback's class, so an odometer saved
        // under another type reads as 0.
        enabled = read(stored, KEY_ENABLED, false);
        isMoving = read(stored, KEY_IS_MOVING, false);
        odometer = read(stored, KEY_ODOMETER, 0f);
        trackingMode = read(stored, KEY_TRACKING_MODE, TRACKING_MODE_LOCATION);
        schedulerEnabled = read(stored, KEY_SCHEDULER_ENABLED, false);
    }

    /** Drops the loaded settings ahead of a new config. */
    public static void reset() {
        // State such as enabled and odometer stays as it is; only the settings and the unsaved
        // auto-sync flag go back.
        values = new Bundle();
        disableAutoSync = false;
    }

    public static void print() {
        TSLog.logInfo(StringDecoder.decrypt("") + getState().toString());
    }

    public static JSONObject getState() {
        JSONObject state = new JSONObject();
        try {
            for (SettingEntry entry : ENTRIES) {
                if (values.containsKey(entry.name)) {
                    // Object entries are parsed back to JSON so the state shows nested values
                    // instead of quoted text; if the text no longer parses, json gives null and
                    // JSONObject.put leaves the key out.
                    state.put(entry.name, (entry.type == SettingEntry.TYPE_OBJECT) ? json(entry) : values.get(entry.name));
                }
            }
            state.put(KEY_ENABLED, enabled);
            state.put(KEY_IS_MOVING, isMoving);
            state.put(KEY_ODOMETER, odometer);
            state.put(KEY_TRACKING_MODE, trackingMode);
            state.put(KEY_SCHEDULER_ENABLED, schedulerEnabled);
        } catch (JSONException e) {
            TSLog.logError(StringDecoder.decrypt("") + e.getMessage());
        }
        return state;
    }

    public static boolean has(String name) {
        return values.containsKey(name);
    }

    /**
     * The licence check for the given package. This project holds no licence, so the check
     * refuses; {@link #isValid()} answers its result.
     */
    public static boolean activityIsLoaded(String packageName) {
        valid = false;
        warning = false;
        TSLog.logError(StringDecoder.decrypt("") + packageName);
        return valid;
    }

    public static boolean isValid() {
        return valid;
    }

    public static boolean hasWarning() {
        return warning;
    }

    /** The distance filter grows by its own size for every 5 m/s of speed. */
    public static float calculateDistanceFilter(float speed) {
        // The multiplier is 1 plus the whole number of 5 m/s steps. For example, a 10 m filter at
        // 12 m/s gives 10 * (1 + 2) = 30 m, and a negative speed counts as 0.
        return getDistanceFilter() * (1 + (int) (Math.max(0f, speed) / 5f));
    }

    public static String formatDate(long time) {
        // SimpleDateFormat keeps mutable state, so a new one is made for each call instead of
        // sharing one between threads.
        SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decrypt(""), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(StringDecoder.decrypt("")));
        return format.format(new Date(time));
    }

    // State

    public static boolean getEnabled() { return enabled; }

    public static void setEnabled(boolean value) {
        // The field is updated first, so the new value takes effect even when init never ran and
        // store skips the write.
        enabled = value;
        store(KEY_ENABLED, value);
    }

    public static boolean getIsMoving() { return isMoving; }

    public static void setIsMoving(boolean value) {
        isMoving = value;
        store(KEY_IS_MOVING, value);
    }

    public static float getOdometer() { return odometer; }

    public static void setOdometer(float value) {
        odometer = value;
        store(KEY_ODOMETER, value);
    }

    public static String getTrackingMode() { return trackingMode; }

    public static void setTrackingMode(String value) {
        trackingMode = value;
        store(KEY_TRACKING_MODE, value);
    }

    public static boolean isLocationTrackingMode() {
        return TRACKING_MODE_LOCATION.equalsIgnoreCase(trackingMode);
    }

    public static boolean getSchedulerEnabled() { return schedulerEnabled; }

    public static void setSchedulerEnabled(boolean value) {
        schedulerEnabled = value;
        store(KEY_SCHEDULER_ENABLED, value);
    }

    public static boolean getDisableAutoSync() { return disableAutoSync; }

    public static void setDisableAutoSync(boolean value) { disableAutoSync = value; }

    // Settings

    public static String getUrl() { return getString(URL); }

    /** POST unless the config names PUT. */
    public static int getHttpMethod() {
        String method = getString(HTTP_METHOD);
        // The entry's own default maps straight to POST. Any other text is compared with the PUT
        // name, and everything else, unknown methods included, also gives POST.
        if (method.equalsIgnoreCase(HTTP_METHOD.getStringValue())) {
            return Request.Method.POST;
        }
        return method.equalsIgnoreCase(StringDecoder.decrypt("")) ? Request.Method.PUT : Request.Method.POST;
    }

    public static JSONObject getParams() { return object(PARAMS); }

    public static JSONObject getHeaders() { return object(HEADERS); }

    public static JSONObject getExtras() { return object(EXTRAS); }

    public static boolean getBatchSync() { return getBoolean(BATCH_SYNC); }

    public static int getMaxBatchSize() { return getInt(MAX_BATCH_SIZE); }

    public static boolean getAutoSync() { return getBoolean(AUTO_SYNC); }

    public static JSONArray getSchedule() {
        Object schedule = json(SCHEDULE);
        // A schedule that is missing, unparsable or not an array reads as an empty array, never as
        // null.
        return (schedule instanceof JSONArray) ? (JSONArray) schedule : new JSONArray();
    }

    /** In seconds. */
    public static int getLocationTimeout() { return getInt(LOCATION_TIMEOUT); }

    /** The configured accuracy (in metres) as a {@link LocationRequest} priority: up to 10, 100, or more. */
    public static int getDesiredAccuracy() {
        int metres = getInt(DESIRED_ACCURACY);
        // For example, 10 m or less gives high accuracy, 50 m balanced power and 1000 m low power;
        // the 100 m bound is MAXIMUM_LOCATION_ACCURACY.
        if (metres <= 10) {
            return LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        if (metres <= MAXIMUM_LOCATION_ACCURACY) {
            return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return LocationRequest.PRIORITY_LOW_POWER;
    }

    public static float getDistanceFilter() { return getFloat(DISTANCE_FILTER); }

    public static long getDeferTime() { return getLong(DEFER_TIME); }

    public static long getLocationUpdateInterval() { return getLong(UPDATE_INTERVAL); }

    public static long getFastestLocationUpdateInterval() { return getLong(FASTEST_INTERVAL); }

    /** In seconds. */
    public static int getHeartbeatInterval() { return getInt(HEARTBEAT_INTERVAL); }

    /** In minutes. */
    public static long getStopTimeout() { return getLong(STOP_TIMEOUT); }

    public static float getStationaryRadius() { return getFloat(STATIONARY_RADIUS); }

    public static long getActivityRecognitionInterval() { return getLong(ACTIVITY_INTERVAL); }

    public static int getMinimumActivityRecognitionConfidence() { return getInt(MIN_CONFIDENCE); }

    /** The {@link DetectedActivity} types that count as moving: all moving ones unless the config lists some. */
    public static List<Integer> getTriggerActivities() {
        Object listed = json(TRIGGER_ACTIVITIES);
        List<String> names = new ArrayList<String>();
        // Names are collected only when the config holds an array, so an empty array selects no
        // activity while a missing list selects all five.
        if (listed instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) listed).length(); i++) {
                names.add(((JSONArray) listed).optString(i));
            }
        }
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < MOVING_TYPES.length; i++) {
            // Matching is exact and case-sensitive, paired by position with MOVING_NAMES; listed
            // names outside that array are ignored.
            if (!(listed instanceof JSONArray) || names.contains(MOVING_NAMES[i])) {
                types.add(MOVING_TYPES[i]);
            }
        }
        return types;
    }

    public static int getMaxDaysToPersist() { return getInt(MAX_DAYS_TO_PERSIST); }

    public static int getMaxRecordsToPersist() { return getInt(MAX_RECORDS_TO_PERSIST); }

    public static boolean getForceReloadOnMotionChange() { return getBoolean(RELOAD_ON_MOTION_CHANGE); }

    public static boolean getForceReloadOnLocationChange() { return getBoolean(RELOAD_ON_LOCATION_CHANGE); }

    public static boolean getForceReloadOnGeofence() { return getBoolean(RELOAD_ON_GEOFENCE); }

    public static boolean getForceReloadOnHeartbeat() { return getBoolean(RELOAD_ON_HEARTBEAT); }

    public static boolean getForceReloadOnBoot() { return getBoolean(RELOAD_ON_BOOT); }

    public static boolean getStopOnTerminate() { return getBoolean(STOP_ON_TERMINATE); }

    public static boolean getForegroundService() { return getBoolean(FOREGROUND_SERVICE); }

    public static String getNotificationTitle() { return getString(NOTIFICATION_TITLE); }

    public static String getNotificationText() { return getString(NOTIFICATION_TEXT); }

    public static String getNotificationIcon() { return getString(NOTIFICATION_ICON); }

    public static String getNotificationColor() { return getString(NOTIFICATION_COLOR); }

    public static boolean getDebug() { return getBoolean(DEBUG); }

    public static boolean getDisableElasticity() { return getBoolean(DISABLE_ELASTICITY); }

    public static boolean getDisableStopDetection() { return getBoolean(DISABLE_STOP_DETECTION); }

    // Helpers

    /** Puts the config value of an entry, or its default when the value is missing or of another type. */
    private static void put(Bundle bundle, SettingEntry entry, Object value) {
        // Numbers are converted whatever JSON type they arrive as, so 12.7 for an int entry is
        // stored as 12. A boolean entry accepts only a real boolean, so the text "true" falls back
        // to the default.
        switch (entry.type) {
            case SettingEntry.TYPE_INT:
                bundle.putInt(entry.name, (value instanceof Number) ? ((Number) value).intValue() : entry.getIntValue());
                break;
            case SettingEntry.TYPE_LONG:
                bundle.putLong(entry.name, (value instanceof Number) ? ((Number) value).longValue() : entry.getLongValue());
                break;
            case SettingEntry.TYPE_FLOAT:
                bundle.putFloat(entry.name, (value instanceof Number) ? ((Number) value).floatValue() : entry.getFloatValue());
                break;
            case SettingEntry.TYPE_BOOLEAN:
                bundle.putBoolean(entry.name, (value instanceof Boolean) ? (Boolean) value : entry.getBooleanValue());
                break;
            case SettingEntry.TYPE_OBJECT:
                // Object entries accept a JSON object or array and keep its text; with neither and
                // no default text, the key is left out and readers fall back to the default.
                String text = (value instanceof JSONObject || value instanceof JSONArray) ? value.toString() : entry.getStringValue();
                if (text != null) {
                    bundle.putString(entry.name, text);
                }
                break;
            default:
                // String and enum entries accept only a String, so a number given for one of them
                // is replaced by the default.
                String string = (value instanceof String) ? (String) value : entry.getStringValue();
                if (string != null) {
                    bundle.putString(entry.name, string);
                }
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Map<String, ?> stored, String key, T fallback) {
        Object value = stored.get(key);
        // Matches by exact class, so the fallback must not be null and its boxed type must match
        // the stored one: a stored Float odometer reads back, but an Integer would not.
        return fallback.getClass().isInstance(value) ? (T) value : fallback;
    }

    private static void store(String key, Object value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any value that is neither Boolean nor Float must be a String, or this cast throws.
            // commit writes synchronously and blocks the caller until the write is done.
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private static int getInt(SettingEntry entry) {
        // reset may have emptied values, so each getter passes the entry's default for keys that
        // are not present.
        return values.getInt(entry.name, entry.getIntValue());
    }

    private static long getLong(SettingEntry entry) {
        return values.getLong(entry.name, entry.getLongValue());
    }

    private static float getFloat(SettingEntry entry) {
        return values.getFloat(entry.name, entry.getFloatValue());
    }

    private static boolean getBoolean(SettingEntry entry) {
        return values.getBoolean(entry.name, entry.getBooleanValue());
    }

    private static String getString(SettingEntry entry) {
        return values.getString(entry.name, entry.getStringValue());
    }

    /** The JSON value held as text by an object entry, or null. */
    private static Object json(SettingEntry entry) {
        String text = getString(entry);
        if (text == null) {
            return null;
        }
        try {
            // nextValue returns whatever value the text starts with, so callers check for
            // JSONObject or JSONArray themselves.
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    /** A fresh copy of an object entry (empty when not configured), so callers may change it. */
    private static JSONObject object(SettingEntry entry) {
        Object value = json(entry);
        // Parsing anew on each call gives every caller its own object, so changes made to it never
        // reach values.
        return (value instanceof JSONObject) ? (JSONObject) value : new JSONObject();
    }
}
