/*
 * Connects a host Activity to BackgroundGeolocationService over the default EventBus. Most public
 * methods build a request Bundle, stamp it with an increasing request id and post it. When no
 * service instance exists, some of them start the service with an Intent instead. Replies come
 * back as EventBus events to the onEventMainThread overloads, and the Bundle overload routes each
 * one by its method name to a handler that completes stored TSCallbacks. Single-slot callbacks
 * hold one pending call each, while lists and maps hold listeners and queued requests.
 * Configuration is kept as merged JSON in SharedPreferences and reloaded into the static Settings.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocation {
    private static final String tagLog = StringDecoder.decrypt("");

    /**
     * Tri-state motion flag: start() resets it to null (unknown), and only notifyMotionChange sets
     * it to true or false.
     */
    private Boolean isMoving;
    /**
     * Set to true by start() and startGeofences() and to false by stop(). getCurrentPosition reads
     * it to decide whether it must register with EventBus and launch the service itself.
     */
    private Boolean isStarted = false;
    /**
     * Gates the replay of the launching Intent's extras in start() and in the motion-change,
     * heartbeat and geofence listener registrations.
     */
    private Boolean launchedByIntent = false;

    /** Cache the most recent DetectedActivity */
    private DetectedActivity lastActivity;

    /**
     * Private preference file that holds the serialized config, the stored geofence array and the
     * odometer value. Settings is initialized on it in the constructor.
     */
    private SharedPreferences preferences;
    private Activity activity;
    /**
     * Last merged configuration. It is null until configure() or setConfig() runs, and setConfig()
     * merges new keys over it.
     */
    private JSONObject config;

    /**
     * Intent most recently used to start the service. start() reads its action extra back when the
     * service is already running, and stop() clears it.
     */
    private Intent serviceIntent;

    private static final String keyEnabled = StringDecoder.decrypt("");
    private static final String keyTracking = StringDecoder.decrypt("");
    private static final String keyRequest = StringDecoder.decrypt("");
    private static final String keyGeofence = StringDecoder.decrypt("");
    private static final String keyLocation = StringDecoder.decrypt("");
    private static final String keyActivity = StringDecoder.decrypt("");
    private static final String keyOdometer = StringDecoder.decrypt("");
    private static final String keyConfig = StringDecoder.decrypt("");

    /**
     * Single-slot callbacks. start, setConfig, sync and getLocations reject a second call while
     * their slot is filled. changePace simply overwrites its slot. stop() empties every slot, so
     * any pending callback is dropped without being called.
     */
    private TSCallback startCallback;
    private TSCallback syncCallback;
    private TSCallback changePaceCallback;
    private TSCallback stopCallback;
    private TSCallback setConfigCallback;
    private TSCallback getLocationsCallback;
    /**
     * Listener lists are called in registration order. stop() leaves them untouched, so they stay
     * registered for the life of this object.
     */
    private List locationCallbacks           = new ArrayList<TSCallback>();
    private List motionChangeCallbacks       = new ArrayList<TSCallback>();
    private List geofenceListeners           = new ArrayList<TSCallback>();
    /**
     * Queue of one-shot getCurrentPosition requests. The next location that qualifies in
     * notifyLocation, or the next location error, calls every entry and then empties the queue.
     */
    private List currentPositionCallbacks    = new ArrayList<TSCallback>();
    /**
     * Pending geofence-add callbacks keyed by geofence identifier, or by one fixed key for
     * addGeofences. A second add under the same key replaces the earlier callback, which is then
     * never called.
     */
    private Map geofenceCallbacksById        = new HashMap<String, TSCallback>();
    private List activityChangeCallbacks     = new ArrayList<TSCallback>();
    /**
     * Pending insertLocation callbacks, keyed by a string field read from the inserted location.
     * Entries are removed when the matching result arrives.
     */
    private Map insertLocationCallbacks      = new HashMap<String, TSCallback>();
    private List countCallbacks              = new ArrayList<TSCallback>();
    private List heartbeatCallbacks          = new ArrayList<TSCallback>();
    private List activityCallbacks           = new ArrayList<TSCallback>();
    private List scheduleCallbacks           = new ArrayList<TSCallback>();

    /**
     * Incremented before use, so the first request id is 1. Being an int, it wraps to a negative
     * value after 2147483647 requests.
     */
    private int requestCounter = 0;

    /**
     * Settings is initialized on this preference file and loaded here, before any other method
     * reads Settings state.
     */
    public BackgroundGeolocation(Activity activity) {
        this.activity = activity;
        this.preferences = this.activity.getSharedPreferences(StringDecoder.decrypt(""), Context.MODE_PRIVATE);

        Settings.init(preferences);
        Settings.load();
    }

    /**
     * Replaces the stored config wholesale, unlike setConfig, which merges. Settings.reset runs
     * before saveConfig, whose Settings.load then reads the newly written config.
     */
    public JSONObject configure(JSONObject config, TSCallback success) {
        this.config = config;
        Settings.reset();
        saveConfig();

        Boolean shouldStart = false;
        // When Settings contains a particular key, tracking starts only if both the enabled flag
        // and the scheduler flag are set. Otherwise the scheduler flag is forced off and the
        // enabled flag alone decides. For example, enabled=true with the key absent starts
        // tracking, while enabled=true with the key present and scheduler off answers at once
        // without starting.
        if (Settings.values.containsKey(StringDecoder.decrypt(""))) {
            shouldStart = Settings.getEnabled() && Settings.getSchedulerEnabled();
        } else {
            Settings.setSchedulerEnabled(false);
            shouldStart = Settings.getEnabled();
        }

        if (shouldStart) {
            start(success);
        } else {
            success.success(Settings.getState());
        }
        // The state is returned even when start() is still pending; in that case the callback is
        // completed later by handleStartResult.
        return Settings.getState();
    }

    /**
     * Allows one pending start. While startCallback is set, a further call fails at once; the slot
     * is cleared by handleStartResult or by stop().
     */
    public void start(TSCallback success) {
        if (startCallback != null) {
            TSLog.logError(StringDecoder.decrypt(""));
            success.error(StringDecoder.decrypt(""));
            return;
        }
        startCallback = success;
        Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt("") + isStarted + StringDecoder.decrypt("") + true);
        serviceIntent = new Intent(activity, BackgroundGeolocationService.class);
        String startAction = StringDecoder.decrypt("");
        serviceIntent.putExtra(StringDecoder.decrypt(""), startAction);
        // Captured before isStarted is overwritten, so the running-service branch below can tell a
        // first start from a repeated one.
        boolean wereStarted = isStarted.booleanValue();

        isStarted = true;
        isMoving = null;

        // Replay data carried by the launching intent.
        if (launchedByIntent) {
            Intent intent = activity.getIntent();
            if (intent.hasExtra(StringDecoder.decrypt(""))) {
                try {
                    notifyLocation(new JSONObject(intent.getStringExtra(StringDecoder.decrypt(""))));
                } catch (JSONException e) {
                    Log.w(StringDecoder.decrypt(""), e);
                }
            }
        }
        // Persists the enabled flag through Settings so the stored state matches this object.
        Settings.setEnabled(isStarted);

        EventBus eventBus = EventBus.getDefault();
        // This condition holds every time, because isStarted was set to true just above.
        if (this.isStarted) {
            // Register to receive EventBus events.
            synchronized (eventBus) {
                if (!eventBus.isRegistered(this)) {
                    eventBus.register(this);
                }
            }
            // Start our service if not running.  If it is running, send it a request instead.
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                activity.startService(serviceIntent);
            } else {
                // Reads back the action that was put into the freshly built serviceIntent, so this
                // equals startAction.
                String prevAction = serviceIntent.getStringExtra(StringDecoder.decrypt(""));
                Bundle event = new Bundle();
                // On a repeated start, if the action or the current tracking mode differs from a
                // fixed string (compared case-insensitively), a replacement action is sent.
                // Otherwise the original action is forwarded. On a first start wereStarted is
                // false, so the original action is always forwarded.
                if (wereStarted && (!prevAction.equalsIgnoreCase(StringDecoder.decrypt("")) || !Settings.getTrackingMode().equalsIgnoreCase(StringDecoder.decrypt("")))) {
                    event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
                } else {
                    event.putString(StringDecoder.decrypt(""), prevAction);
                }
                event.putBoolean(StringDecoder.decrypt(""), true);
                int requestId = nextRequestId();
                sendRequest(event, requestId);
            }
        }
    }

    /**
     * Works only when Settings contains a particular key. In that case it turns the scheduler flag
     * on, registers for results and restarts ScheduleService, then returns true. Otherwise it
     * changes nothing and returns false.
     */
    public boolean startSchedule() {
        if (Settings.values.containsKey(StringDecoder.decrypt(""))) {
            Settings.setSchedulerEnabled(true);
            EventBus eventBus = EventBus.getDefault();
            // Register to receive EventBus events.
            synchronized (eventBus) {
                if (!eventBus.isRegistered(this)) {
                    eventBus.register(this);
                }
            }
            startScheduleService();
            return true;
        }
        return false;
    }

    /**
     * Follows the same launch-or-request pattern as start(), but uses ACTION_START_GEOFENCES. It
     * has no pending-call guard and no callback, and it does not vary the action on repeated
     * calls.
     */
    public void startGeofences() {
        serviceIntent = new Intent(activity, BackgroundGeolocationService.class);
        serviceIntent.putExtra(StringDecoder.decrypt(""), BackgroundGeolocationService.ACTION_START_GEOFENCES);
        isStarted = true;
        Settings.setEnabled(isStarted);

        EventBus eventBus = EventBus.getDefault();
        // Registration happens before the service is started, so results posted by the service
        // reach this object.
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        // Start our service in geofences-only mode, or send the running service a request instead.
        if (!BackgroundGeolocationService.isInstanceCreated()) {
            activity.startService(serviceIntent);
        } else {
            Bundle event = new Bundle();
            event.putString(StringDecoder.decrypt(""), BackgroundGeolocationService.ACTION_START_GEOFENCES);
            event.putBoolean(StringDecoder.decrypt(""), true);
            sendRequest(event, nextRequestId());
        }
    }

    /**
     * All six single-slot callbacks are dropped without being called. Listener lists and the
     * queued position, count, geofence and insert callbacks are kept.
     */
    public void stop() {
        startCallback = null;
        syncCallback = null;
        changePaceCallback = null;
        setConfigCallback = null;
        stopCallback = null;
        getLocationsCallback = null;
        isStarted = false;
        Settings.setEnabled(isStarted);

        // We still need to notify the BackgroundGeolocationService if it has already been started
        EventBus eventBus = EventBus.getDefault();

        // The stop request is posted whether or not a service instance exists, unlike
        // resetOdometer, which checks first.
        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);

        int requestId = nextRequestId();
        sendRequest(event, requestId);
        serviceIntent = null;

        // Stop listening to EventBus events.
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }
    }

    public void setConfig(JSONObject config, TSCallback success) {
        // Only one setConfig may be pending; handleSetConfigResult clears the slot.
        if (setConfigCallback != null) {
            TSLog.logError(StringDecoder.decrypt(""));
            success.error(StringDecoder.decrypt(""));
            return;
        }

        try {
            // Shallow merge: keys from the new config overwrite keys from the old one, and nested
            // objects are replaced whole. Example: old {a:1,b:2} with new {b:3} gives {a:1,b:3}.
            final JSONObject oldConfig = (this.config != null) ? this.config : new JSONObject();

            JSONObject[] objects = new JSONObject[]{ oldConfig, config };

            // Replace all keys from old config with new config
            JSONObject mergedJSON = new JSONObject();
            for (JSONObject object : objects) {
                Iterator i = object.keys();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    mergedJSON.put(key, object.get(key));
                }
            }
            // Assigned only after the loop completes, so a JSONException leaves the previous
            // config in place, and the error is reported without saving or sending anything.
            this.config = mergedJSON;
        } catch (JSONException e) {
            e.printStackTrace();
            success.error(e.getMessage());
            return;
        }

        // Persisted and reloaded into Settings before the request is sent, so the state reported
        // later by handleSetConfigResult reflects the merged values.
        saveConfig();

        // Create a new requestId to execute callback.
        int requestId = nextRequestId();

        // Restart the schedule service when the new config carries this key.
        if (config.has(StringDecoder.decrypt(""))) {
            // startScheduleService stops any running ScheduleService first, so this is a restart.
            startScheduleService();
        }

        this.setConfigCallback = success;

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);

        sendRequest(event, requestId);
    }

    /**
     * There is no pending guard here, so a second call replaces the earlier callback, which is
     * then never called. The slot is resolved by handleChangePaceResult or by handleLocationError.
     */
    public void changePace(boolean value, TSCallback success) {
        int requestId = nextRequestId();
        this.changePaceCallback = success;

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);
        // The requested moving state travels in its own boolean entry next to the action and flag
        // entries.
        event.putBoolean(StringDecoder.decrypt(""), value);

        sendRequest(event, requestId);
    }

    public void getCurrentPosition(JSONObject options, TSCallback success) {
        int requestId = nextRequestId();
        // Pending one-time position requests, answered by the next location or error.
        currentPositionCallbacks.add(success);

        // If we're not already running, listen for the answer.
        if (!this.isStarted) {
            // Registration is needed here only when not started; start() has already registered
            // this object otherwise.
            EventBus eventBus = EventBus.getDefault();
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        // Start our service if not already running; else send it the request.
        if (!this.isStarted && !BackgroundGeolocationService.isInstanceCreated()) {
            serviceIntent = new Intent(activity, BackgroundGeolocationService.class);
            serviceIntent.putExtra(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            serviceIntent.putExtra(StringDecoder.decrypt(""), options.toString());
            activity.startService(serviceIntent);
        } else {
            Bundle event = new Bundle();
            event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            event.putBoolean(StringDecoder.decrypt(""), true);
            event.putString(StringDecoder.decrypt(""), options.toString());

            // Send the event through to our service
            sendRequest(event, requestId);
        }
    }

    public void sync(TSCallback success) {
        // Only one sync may be pending, and handleSyncResult clears the slot. This rejection
        // happens without logging.
        if (syncCallback != null) {
            success.error(StringDecoder.decrypt(""));
            return;
        }
        int requestId = nextRequestId();
        this.syncCallback = success;

        // Register for EventBus events if not already registered.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // Start our service if not running.  If it is, just send the request.
        if (!BackgroundGeolocationService.isInstanceCreated()) {
            // A local Intent is used, so serviceIntent, which start() depends on, is left
            // unchanged.
            Intent intent = new Intent(activity, BackgroundGeolocationService.class);
            intent.putExtra(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            activity.startService(intent);
        } else {
            Bundle event = new Bundle();
            event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            event.putBoolean(StringDecoder.decrypt(""), true);
            sendRequest(event, requestId);
        }
    }

    public void getCount(TSCallback success) {
        // Queued callbacks are all answered by the next count result. This method does not
        // register with EventBus, so the answer arrives only if an earlier call registered this
        // object.
        int requestId = nextRequestId();
        countCallbacks.add(success);

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);
        sendRequest(event, requestId);
    }

    public void addGeofence(JSONObject config, TSCallback success) {
        try {
            // The identifier and the three numeric fields are read with getString and getDouble,
            // which throw JSONException when a field is missing. In that case the catch reports
            // the error and nothing is sent or stored. The first numeric field is narrowed to a
            // float.
            String identifier = config.getString(StringDecoder.decrypt(""));

            Bundle event = new Bundle();
            event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            event.putBoolean(StringDecoder.decrypt(""), true);
            event.putFloat(StringDecoder.decrypt(""), (float) config.getDouble(StringDecoder.decrypt("")));
            event.putDouble(StringDecoder.decrypt(""), config.getDouble(StringDecoder.decrypt("")));
            event.putDouble(StringDecoder.decrypt(""), config.getDouble(StringDecoder.decrypt("")));
            event.putString(StringDecoder.decrypt(""), identifier);
            // Each of these four optional fields is copied only when present in the config; the
            // service receives no value for any field that is absent.
            if (config.has(StringDecoder.decrypt(""))) {
                event.putBoolean(StringDecoder.decrypt(""), config.getBoolean(StringDecoder.decrypt("")));
            }
            if (config.has(StringDecoder.decrypt(""))) {
                event.putBoolean(StringDecoder.decrypt(""), config.getBoolean(StringDecoder.decrypt("")));
            }
            if (config.has(StringDecoder.decrypt(""))) {
                event.putBoolean(StringDecoder.decrypt(""), config.getBoolean(StringDecoder.decrypt("")));
            }
            if (config.has(StringDecoder.decrypt(""))) {
                event.putInt(StringDecoder.decrypt(""), config.getInt(StringDecoder.decrypt("")));
            }

            int requestId = nextRequestId();

            // Just reuse the Geofence callback pool & invoke with status/identifier|error.
            geofenceCallbacksById.put(identifier, success);

            sendRequest(event, requestId);
        } catch (JSONException e) {
            e.printStackTrace();
            success.error(e.getMessage());
        }
    }

    public void addGeofences(JSONArray geofences, TSCallback success) {
        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);
        // The whole array is sent as one JSON string; it is not split into separate requests.
        event.putString(StringDecoder.decrypt(""), geofences.toString());

        int requestId = nextRequestId();

        // Just reuse the Geofence callback pool & invoke with status/identifier|error.
        String requestIdStr = StringDecoder.decrypt("");
        // The callback is keyed by a fixed string rather than by the request id, so a second
        // addGeofences before the first result replaces the first callback. The result must carry
        // this same key as its identifier to be matched.
        geofenceCallbacksById.put(requestIdStr, success);

        sendRequest(event, requestId);
    }

    /**
     * Reads the stored geofence list straight from preferences without contacting the service. It
     * returns an empty array when the entry is missing or fails to parse.
     */
    public JSONArray getGeofences() {
        // Return monitored Geofences from SharedPreferences
        JSONArray result = new JSONArray();
        if (preferences.contains(StringDecoder.decrypt(""))) {
            try {
                result = new JSONArray(preferences.getString(StringDecoder.decrypt(""), StringDecoder.decrypt("")));
            } catch (JSONException e) {
                TSLog.logError(StringDecoder.decrypt(""));
                e.printStackTrace();
            }
        }
        return result;
    }

    public void removeGeofence(String identifier, TSCallback success) {
        int requestId = nextRequestId();

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);
        event.putString(StringDecoder.decrypt(""), identifier);

        // Success is reported right after posting, without waiting for any result from the
        // service.
        sendRequest(event, requestId);
        success.success(true);
    }

    public void removeGeofences(TSCallback success) {
        int requestId = nextRequestId();

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);

        sendRequest(event, requestId);
        success.success(true);
    }

    public Float getOdometer() {
        // Returns 0 when no odometer value has been stored yet.
        return preferences.getFloat(StringDecoder.decrypt(""), 0);
    }
    public void resetOdometer() {
        // The local value is zeroed first, and apply() writes it asynchronously.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(StringDecoder.decrypt(""), 0);
        editor.apply();

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        // The service is told only if an instance exists. Otherwise the Bundle is built but never
        // posted.
        if (BackgroundGeolocationService.isInstanceCreated()) {
            event.putBoolean(StringDecoder.decrypt(""), true);
            sendRequest(event, nextRequestId());
        }
    }

    public void getLocations(TSCallback success) {
        // Only one getLocations may be pending, and handleLocationsResult clears the slot.
        if (this.getLocationsCallback != null) {
            TSLog.logWarning(StringDecoder.decrypt(""));
            success.error(StringDecoder.decrypt(""));
            return;
        }
        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);

        int requestId = nextRequestId();
        this.getLocationsCallback = success;

        sendRequest(event, requestId);
    }

    public void insertLocation(JSONObject location, TSCallback success) {
        // Insertion requires a running service instance and three required fields. Each failed
        // check reports an error and sends nothing.
        if (!BackgroundGeolocationService.isInstanceCreated()) {
            Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            success.error(StringDecoder.decrypt(""));
            return;
        }
        // Validate some required fields.
        if (!location.has(StringDecoder.decrypt(""))) {
            success.error(StringDecoder.decrypt(""));
            return;
        }
        if (!location.has(StringDecoder.decrypt(""))) {
            success.error(StringDecoder.decrypt(""));
            return;
        }
        if (!location.has(StringDecoder.decrypt(""))) {
            success.error(StringDecoder.decrypt(""));
            return;
        }

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);

        int requestId = nextRequestId();

        try {
            // getString throws JSONException if this field is absent; the catch then reports an
            // error with no callback stored and no request sent. Two inserts with the same value
            // share one map entry, so the later callback replaces the earlier one.
            String requestIdStr = location.getString(StringDecoder.decrypt(""));
            event.putString(StringDecoder.decrypt(""), location.toString());

            insertLocationCallbacks.put(requestIdStr, success);

            sendRequest(event, requestId);
        } catch (JSONException e) {
            e.printStackTrace();
            success.error(e.getMessage());
        }
    }

    public void clearDatabase(TSCallback success) {
        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);

        // Like the geofence removals, this reports success immediately after posting.
        sendRequest(event, nextRequestId());
        success.success(true);
    }

    /**
     * Event names are matched case-insensitively, and an unrecognized name is ignored silently.
     * Nothing prevents adding the same callback twice, in which case it is called twice per event.
     */
    public void on(String event, TSCallback success) {
        if (event.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            addHeartbeatCallback(success);
        } else if (event.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            addActivityCallback(success);
        } else if (event.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            addScheduleCallback(success);
        } else if (event.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            addLocationCallback(success);
        } else if (event.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            addGeofenceCallback(success);
        } else if (event.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            addActivityChangeCallback(success);
        } else if (event.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            addMotionChangeCallback(success);
        }
    }

    private void addLocationCallback(TSCallback success) {
        locationCallbacks.add(success);
    }

    private void addMotionChangeCallback(final TSCallback success) {
        motionChangeCallbacks.add(success);

        // If the launching intent asks for it, replay its extras as an EventBus bundle.
        if (launchedByIntent) {
            final Intent intent = activity.getIntent();

            // The replay goes ahead only when the launching Intent carries a particular extra
            // equal to a fixed string. The hasExtra test runs first, so getStringExtra is never
            // dereferenced when the extra is absent.
            if (!intent.hasExtra(StringDecoder.decrypt("")) || !intent.getStringExtra(StringDecoder.decrypt("")).equalsIgnoreCase(StringDecoder.decrypt(""))) {
                return;
            }
            // The entire extras Bundle goes through the Bundle handler, so it is routed by its
            // method name just like an event from the service.
            this.onEventMainThread(intent.getExtras());
        }
    }
    private void addActivityChangeCallback(TSCallback success) {
        activityChangeCallbacks.add(success);
    }
    private void addHeartbeatCallback(TSCallback success) {
        heartbeatCallbacks.add(success);

        if (launchedByIntent) {
            Intent intent = activity.getIntent();

            // Replay the event carried by the launching intent once the callback is registered.
            Integer eventCode = intent.getIntExtra(StringDecoder.decrypt(""), -1);
            if (eventCode == BackgroundGeolocationService.FORCE_RELOAD_HEARTBEAT) {
                this.handleHeartbeat(intent.getExtras());
            }
        }
    }

    private void addActivityCallback(TSCallback success) {
        activityCallbacks.add(success);
    }
    private void addScheduleCallback(TSCallback success) {
        scheduleCallbacks.add(success);
    }
    private void addGeofenceCallback(TSCallback success) {
        geofenceListeners.add(success);

        // Replay geofence data carried by the launching intent.
        if (launchedByIntent) {
            Intent intent = activity.getIntent();

            // The replay reaches all geofence listeners, and it repeats each time a listener is
            // added, so earlier listeners receive the same event again. Malformed JSON is logged
            // and skipped.
            if (intent.hasExtra(StringDecoder.decrypt(""))) {
                try {
                    notifyGeofence(new JSONObject(intent.getStringExtra(StringDecoder.decrypt(""))));
                } catch (JSONException e) {
                    Log.w(StringDecoder.decrypt(""), e);
                }
            }
        }
    }

    /**
     * Requires config to be non-null; configure() and setConfig() both set it before calling.
     * commit() writes synchronously, so the Settings.load that follows sees the new value.
     */
    private void saveConfig() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(StringDecoder.decrypt(""), config.toString());
        editor.commit();
        // Update Settings
        Settings.load();
    }

    /**
     * Any running instance is stopped before startService, so every call ends in a fresh start.
     */
    private void startScheduleService() {
        Intent intent = new Intent(activity, ScheduleService.class);
        stopScheduleService();
        activity.startService(intent);
    }

    private void stopScheduleService() {
        if (ScheduleService.isInstanceCreated()) {
            Intent intent = new Intent(activity, ScheduleService.class);
            activity.stopService(intent);
        }
    }

    /**
     * Schedule events are dropped with a verbose log while the scheduler flag is off. Otherwise
     * every schedule listener receives the current Settings state.
     */
    @Subscribe
    public void onEventMainThread(ScheduleEvent event) {
        if (!Settings.getSchedulerEnabled()) {
            TSLog.logVerbose(StringDecoder.decrypt("") + event);
            return;
        }
        Iterator iterator = this.scheduleCallbacks.iterator();
        while (iterator.hasNext()) {
            TSCallback callback = (TSCallback) iterator.next();
            callback.success(Settings.getState());
        }
    }

    @Subscribe
    public void onEventMainThread(ActivityRecognitionResult result) {
        DetectedActivity activity = result.getMostProbableActivity();

        // Only provide events when #activityType changes
        if ((lastActivity == null) || (lastActivity.getType() != activity.getType())) {
            String activityType = BackgroundGeolocationService.getActivityName(activity.getType());
            Iterator iterator = this.activityCallbacks.iterator();
            while (iterator.hasNext()) {
                final TSCallback callback = (TSCallback) iterator.next();
                callback.success(activityType);
            }
        }
        // Updated even when the type is unchanged, so later location and geofence JSON use the
        // newest detected activity.
        lastActivity = activity;
    }

    /**
     * EventBus listener
     */
    @Subscribe
    public void onEventMainThread(Location location) {
        JSONObject locationData = BackgroundGeolocationService.locationToJson(location, lastActivity);
        Bundle extras = location.getExtras();

        // A location tagged with a particular event name notifies motion-change listeners first.
        // It is then delivered to location listeners in any case.
        if ((extras != null) && extras.containsKey(StringDecoder.decrypt(""))) {
            String eventName = extras.getString(StringDecoder.decrypt(""));

            if (eventName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
                notifyMotionChange(extras.getBoolean(StringDecoder.decrypt("")), locationData);
            }
        }
        notifyLocation(locationData);
    }

    @Subscribe
    public void onEventMainThread(GeofencingEvent geofencingEvent) {
        // The conversion to JSON is skipped entirely when there are no geofence listeners.
        if (!geofenceListeners.isEmpty()) {
            JSONObject params = BackgroundGeolocationService.geofencingEventToJson(geofencingEvent, lastActivity);
            notifyGeofence(params);
        }
    }

    /**
     * EventBus listener for bundles, dispatched by their method name.
     * @param bundle
     */
    @Subscribe
    public void onEventMainThread(Bundle bundle) {
        // Bundles carrying this key are not handled here.
        if (bundle.containsKey(StringDecoder.decrypt(""))) {
            return;
        }

        // Names are compared case-insensitively. Two names route to handleStartResult, two to
        // handleLocationError and two to handleGeofenceResult. A name that matches none of these
        // is ignored.
        String methodName = bundle.getString(StringDecoder.decrypt(""));

        if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            handleStartResult(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            handleStartResult(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            handleSetConfigResult(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            handleMotionChange(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            handleLocationsResult(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            handleSyncResult(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            ignoreSecondaryEvent(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            handleChangePaceResult(bundle);
        } else if (StringDecoder.decrypt("").equalsIgnoreCase(methodName)) {
            ignoreTertiaryEvent(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            ignoreEvent(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleLocationError(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleGeofenceResult(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleGeofenceResult(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleActivityChangeResult(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleLocationError(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleInsertLocationResult(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleCountResult(bundle);
        } else if (methodName.equalsIgnoreCase(StringDecoder.decrypt(""))) {
            handleHeartbeat(bundle);
        }
    }

    private void ignoreEvent(Bundle bundle) {
        // ignore
    }

    private void ignoreSecondaryEvent(Bundle bundle) {
        // ignore
    }

    private void handleChangePaceResult(Bundle bundle) {
        // Results that arrive with no pending changePace are ignored.
        if (this.changePaceCallback == null) { return; }

        // On success the callback receives the moving state reported by the service; otherwise it
        // receives an integer error code. The slot is cleared in both cases.
        if (Boolean.valueOf(bundle.getBoolean(StringDecoder.decrypt("")))) {
            boolean isMoving = bundle.getBoolean(StringDecoder.decrypt(""));
            changePaceCallback.success(isMoving);
        } else {
            changePaceCallback.error(bundle.getInt(StringDecoder.decrypt("")));
        }
        changePaceCallback = null;
    }

    private void handleSetConfigResult(Bundle bundle) {
        // Reports the Settings state, which saveConfig already reloaded, and frees the slot so
        // another setConfig is accepted.
        setConfigCallback.success(Settings.getState());
        setConfigCallback = null;
    }

    private void handleStartResult(Bundle bundle) {
        // Guarded so a second start-type result after the callback was consumed does nothing.
        if (startCallback != null) {
            startCallback.success(Settings.getState());
            startCallback = null;
        }
    }

    private void handleLocationError(Bundle bundle) {
        // A toast is shown only when the code is LOCATION_ERROR_DENIED and debug is on; the error
        // is propagated to callbacks either way.
        Integer errorCode = bundle.getInt(StringDecoder.decrypt(""));

        // Permission denied: show a toast in debug mode.
        if (errorCode == BackgroundGeolocationService.LOCATION_ERROR_DENIED) {
            if (Settings.getDebug()) {
                Toast.makeText(activity, StringDecoder.decrypt(""), Toast.LENGTH_SHORT).show();
            }
        }

        // Location listeners receive the error but stay registered.
        Iterator it = this.locationCallbacks.iterator();
        while (it.hasNext()) {
            TSCallback callback = (TSCallback) it.next();
            callback.error(errorCode);
        }

        if (changePaceCallback != null) {
            changePaceCallback.error(errorCode);
            changePaceCallback = null;
        }

        // One-time position callback.
        if (!currentPositionCallbacks.isEmpty()) {
            Iterator iterator = this.currentPositionCallbacks.iterator();
            while (iterator.hasNext()) {
                final TSCallback callback = (TSCallback) iterator.next();
                callback.error(errorCode);
            }
            currentPositionCallbacks.clear();
        }
    }
    private void handleLocationsResult(Bundle bundle) {
        try {
            JSONObject result = new JSONObject();
            // Wraps the returned array string in an object with one extra fixed field. A parse
            // failure sends an error prefixed with a fixed string, and the slot is cleared either
            // way.
            result.put(StringDecoder.decrypt(""), new JSONArray(bundle.getString(StringDecoder.decrypt(""))));
            result.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            getLocationsCallback.success(result);
        } catch (JSONException e) {
            e.printStackTrace();
            getLocationsCallback.error(StringDecoder.decrypt("") + e.getMessage());
        }
        getLocationsCallback = null;
    }

    private void handleGeofenceResult(Bundle bundle) {
        boolean success = bundle.getBoolean(StringDecoder.decrypt(""));
        String identifier = bundle.getString(StringDecoder.decrypt(""));

        // Results whose identifier matches no pending add are dropped. A matched callback is
        // called once and then removed.
        if (geofenceCallbacksById.containsKey(identifier)) {
            TSCallback callback = (TSCallback) geofenceCallbacksById.get(identifier);
            if (success) {
                callback.success(identifier);
            } else {
                callback.error(bundle.getString(StringDecoder.decrypt("")));
            }
            geofenceCallbacksById.remove(identifier);
        }
    }
    private void handleActivityChangeResult(Bundle bundle) {
        JSONObject activity = new JSONObject();
        try {
            // A failed put is only logged, and listeners still receive whatever fields were set.
            activity.put(StringDecoder.decrypt(""), bundle.getInt(StringDecoder.decrypt("")));
            activity.put(StringDecoder.decrypt(""), bundle.getString(StringDecoder.decrypt("")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator iterator = this.activityChangeCallbacks.iterator();
        while (iterator.hasNext()) {
            final TSCallback callback = (TSCallback) iterator.next();
            callback.success(activity);
        }
    }

    private void ignoreTertiaryEvent(Bundle bundle) {
        // ignore
    }

    private void handleSyncResult(Bundle bundle) {
        // The success flag decides between parsing the returned array and forwarding the error
        // string from the Bundle. The slot is cleared in all cases.
        if (Boolean.valueOf(bundle.getBoolean(StringDecoder.decrypt("")))) {
            try {
                JSONObject result = new JSONObject();
                result.put(StringDecoder.decrypt(""), new JSONArray(bundle.getString(StringDecoder.decrypt(""))));
                result.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
                syncCallback.success(result);
            } catch (JSONException e) {
                e.printStackTrace();
                syncCallback.error(e.getMessage());
            }
        } else {
            syncCallback.error(bundle.getString(StringDecoder.decrypt("")));
        }
        syncCallback = null;
    }

    private void handleInsertLocationResult(Bundle bundle) {
        String uuid = bundle.getString(StringDecoder.decrypt(""));
        Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt("") + uuid);

        // remove() both returns the callback and clears the entry, so each insert is answered at
        // most once. Results with an unknown id are logged as errors.
        if (insertLocationCallbacks.containsKey(uuid)) {
            TSCallback callback = (TSCallback) insertLocationCallbacks.remove(uuid);
            callback.success(StringDecoder.decrypt(""));
        } else {
            TSLog.logError(StringDecoder.decrypt("") + uuid);
        }
    }

    private void handleCountResult(Bundle bundle) {
        // One count answers every queued request, and then the queue is emptied.
        int count = bundle.getInt(StringDecoder.decrypt(""));
        Iterator iterator = this.countCallbacks.iterator();
        while (iterator.hasNext()) {
            final TSCallback callback = (TSCallback) iterator.next();
            callback.success(count);
        }
        countCallbacks.clear();
    }

    private void handleHeartbeat(Bundle bundle) {
        JSONObject event = new JSONObject();
        try {
            // When the Bundle has no location entry, putting null removes that key in org.json, so
            // listeners receive an object without it. Heartbeat callbacks are not cleared after
            // the call.
            event.put(StringDecoder.decrypt(""), -1);
            if (bundle.containsKey(StringDecoder.decrypt(""))) {
                event.put(StringDecoder.decrypt(""), new JSONObject(bundle.getString(StringDecoder.decrypt(""))));
            } else {
                event.put(StringDecoder.decrypt(""), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator iterator = this.heartbeatCallbacks.iterator();
        while (iterator.hasNext()) {
            final TSCallback callback = (TSCallback) iterator.next();
            callback.success(event);
        }
    }

    private void handleMotionChange(Bundle bundle) {
        boolean isMoving = bundle.getBoolean(StringDecoder.decrypt(""));
        try {
            // A location that fails to parse is logged, and no motion-change listener is notified.
            JSONObject location = new JSONObject(bundle.getString(StringDecoder.decrypt("")));
            notifyMotionChange(isMoving, location);
        } catch (JSONException e) {
            Log.e(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            e.printStackTrace();
        }
    }

    private void notifyMotionChange(boolean isMoving, JSONObject location) {
        // Stores the new moving state before building the event, so isMoving always reflects the
        // last motion change delivered.
        this.isMoving = isMoving;

        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder.decrypt(""), location);
            params.put(StringDecoder.decrypt(""), this.isMoving);
            params.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));

            Iterator iterator = this.motionChangeCallbacks.iterator();
            while (iterator.hasNext()) {
                final TSCallback callback = (TSCallback) iterator.next();
                callback.success(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Iterator iterator = this.motionChangeCallbacks.iterator();
            while (iterator.hasNext()) {
                final TSCallback callback = (TSCallback) iterator.next();
                callback.error(StringDecoder.decrypt("") + e.getMessage());
            }
        }
    }

    private void notifyGeofence(JSONObject geofenceData) {
        Iterator iterator = this.geofenceListeners.iterator();
        while (iterator.hasNext()) {
            final TSCallback callback = (TSCallback) iterator.next();
            callback.success(geofenceData);
        }
    }

    private void notifyLocation(JSONObject locationData) {
        Iterator iterator = this.locationCallbacks.iterator();
        while (iterator.hasNext()) {
            final TSCallback callback = (TSCallback) iterator.next();
            callback.success(locationData);
        }

        // Fire callback with location if it was requested via #getCurrentPosition
        if (!currentPositionCallbacks.isEmpty()) {
            // Location listeners are always called, but queued position requests are resolved only
            // by a location that lacks a particular field. Example: with one request waiting, a
            // location that has the field reaches listeners only, and the request keeps waiting
            // for the next location.
            if (!locationData.has(StringDecoder.decrypt(""))) {
                Iterator currentPositionIterator = this.currentPositionCallbacks.iterator();
                while (currentPositionIterator.hasNext()) {
                    final TSCallback callback = (TSCallback) currentPositionIterator.next();
                    callback.success(locationData);
                }
                currentPositionCallbacks.clear();
            }
        }
    }

    /**
     * Pre-increments, so ids start at 1 and are unique until the counter wraps.
     */
    private int nextRequestId() {
        requestCounter += 1;
        return requestCounter;
    }
    private void sendRequest(Bundle event, int requestId) {
        // Stamps the id under a fixed key, then posts to the default EventBus. While this object
        // is registered, it is itself a Bundle subscriber, so its own requests reach
        // onEventMainThread(Bundle) as well.
        event.putInt(StringDecoder.decrypt(""), requestId);
        EventBus.getDefault().post(event);
    }
}
