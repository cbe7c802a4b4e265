/*
 * Runs as an Android background service that tracks the device's position through Google Play
 * Services. It switches between a moving state, with continuous fused location updates, and a
 * stationary state, with optional heartbeat alarms. Activity-recognition results drive that
 * switch, and a stop-timeout alarm confirms a stop. Commands arrive as Bundles on the default
 * EventBus and replies go back the same way. Each recorded location passes through
 * handleRecordedLocation, which stores it as JSON in a SQLite store, starts HTTP sync when
 * configured and can relaunch the app's launcher activity. onStartCommand must run first, because
 * it builds the handler, preferences, database and sync manager that every later step uses.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;
import com.dorbefen.locationmanager.event.BundleEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.http.LocationSyncManager;
import com.dorbefen.locationmanager.location.LocationCollector;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that owns the GoogleApiClient and receives its connection callbacks; onConnected is
 * where tracking actually begins, once the client is usable.
 */
public class BackgroundGeolocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String RESERVED_NAME = StringDecryptor.decrypt("");
    private static final String RESERVED_KEY = StringDecryptor.decrypt("");

    /**
     * Static handle to the running service, set in onStartCommand and cleared in releaseResources,
     * so isInstanceCreated reports whether a started and not yet destroyed instance exists.
     */
    private static BackgroundGeolocationService instance = null;

    /**
     * Bound to the main looper so debug tones are played on the UI thread whatever thread the
     * event handlers run on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reason codes stored in the relaunch intent by launchActivityWithEvent, telling the launched
     * activity which kind of event caused the relaunch.
     */
    public static final int FORCE_RELOAD_LOCATION_CHANGE    = 1;    // Reason for App reboot
    public static final int FORCE_RELOAD_MOTION_CHANGE      = 2;
    public static final int FORCE_RELOAD_GEOLOCATION        = 3;
    public static final int FORCE_RELOAD_HEARTBEAT          = 4;

    // Service Actions
    public static final String ACTION_START                         = StringDecryptor.decrypt("");
    public static final String ACTION_STOP                          = StringDecryptor.decrypt("");
    public static final String ACTION_START_GEOFENCES               = StringDecryptor.decrypt("");
    public static final String ACTION_SET_CONFIG                    = StringDecryptor.decrypt("");
    public static final String ACTION_GET_LOCATIONS                 = StringDecryptor.decrypt("");
    public static final String ACTION_CHANGE_PACE                   = StringDecryptor.decrypt("");
    public static final String ACTION_ON_MOTION_CHANGE              = StringDecryptor.decrypt("");
    public static final String ACTION_ON_GEOFENCE                   = StringDecryptor.decrypt("");
    public static final String ACTION_SYNC                          = StringDecryptor.decrypt("");
    public static final String ACTION_GET_ODOMETER                  = StringDecryptor.decrypt("");
    public static final String ACTION_RESET_ODOMETER                = StringDecryptor.decrypt("");
    public static final String ACTION_ADD_GEOFENCE                  = StringDecryptor.decrypt("");
    public static final String ACTION_ADD_GEOFENCES                 = StringDecryptor.decrypt("");
    public static final String ACTION_GET_GEOFENCES                 = StringDecryptor.decrypt("");
    public static final String ACTION_REMOVE_GEOFENCE               = StringDecryptor.decrypt("");
    public static final String ACTION_REMOVE_GEOFENCES              = StringDecryptor.decrypt("");
    public static final String ACTION_PLAY_SOUND                    = StringDecryptor.decrypt("");
    public static final String ACTION_GET_CURRENT_POSITION          = StringDecryptor.decrypt("");
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR = StringDecryptor.decrypt("");
    public static final String ACTION_LOCATION_ERROR                = StringDecryptor.decrypt("");
    public static final String ACTION_HTTP_RESPONSE                 = StringDecryptor.decrypt("");
    public static final String ACTION_CLEAR_DATABASE                = StringDecryptor.decrypt("");
    public static final String ACTION_INSERT_LOCATION               = StringDecryptor.decrypt("");
    public static final String ACTION_GET_COUNT                     = StringDecryptor.decrypt("");
    public static final String ACTION_START_ON_BOOT                 = StringDecryptor.decrypt("");
    public static final String ACTION_HEARTBEAT                     = StringDecryptor.decrypt("");
    public static final String ACTION_SCHEDULE                      = StringDecryptor.decrypt("");

    // Events
    public static final String EVENT_MOTIONCHANGE                   = StringDecryptor.decrypt("");
    public static final String EVENT_GEOFENCE                       = StringDecryptor.decrypt("");

    public static final String ACTION_BEGIN_BACKGROUND_TASK            = StringDecryptor.decrypt("");

    public static final String GEOFENCE_ACTION_ENTER                = StringDecryptor.decrypt("");
    public static final String GEOFENCE_ACTION_EXIT                    = StringDecryptor.decrypt("");
    public static final String GEOFENCE_ACTION_DWELL                = StringDecryptor.decrypt("");

    /**
     * Error codes placed in error bundles; the values 100, 101 and 408 are produced by this
     * service itself rather than by the location providers.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN  = 0;
    public static final Integer LOCATION_ERROR_DENIED   = 1;    // Location providers are disabled
    public static final Integer LOCATION_ERROR_NETWORK  = 2;

    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY  = 100;
    public static final Integer LOCATION_ERROR_TRACKING_MODE_DISABLED  = 101;   // Tracking mode is not location tracking
    public static final Integer LOCATION_ERROR_TIMEOUT  = 408;              // Location timed-out.

    public static final String LOCATION_OPTIONS_IS_MOVING       = StringDecryptor.decrypt("");
    public static final String LOCATION_OPTIONS_ODOMETER        = StringDecryptor.decrypt("");

    public static final int DEFAULT_LOCATION_TIMEOUT            = 60;
    /**
     * Null while location providers are usable; isLocationEnabled sets it to LOCATION_ERROR_DENIED
     * or back to null, and the activity-recognition handler compares it with the live provider
     * state to detect changes.
     */
    private Integer locationError   = null;

    GoogleApiClient googleApiClient;
    /**
     * Non-null only while continuous updates are registered; startLocationUpdates refuses to run
     * while it is set, and stopLocationUpdates clears it together with locationRequest.
     */
    PendingIntent locationUpdateIntent;
    LocationRequest locationRequest;
    private PendingIntent activityRecognitionIntent;
    /**
     * Maps a LocationCollector's requestId to the collector, so incoming locations tagged with
     * that id can be routed back to it and timed-out collectors can be dropped.
     */
    private Map pendingLocations = new HashMap();

    /**
     * Set once by postStartedEvent, so the started event is posted at most once until a start
     * command clears it again.
     */
    private Boolean hasStarted  = false;
    Boolean enabled             = false;
    /**
     * Three-valued: null means no state decided yet. Callers reset it to null before
     * applyMovingState to make sure the call sees a change and runs the full transition.
     */
    private Boolean isMoving    = null;
    /**
     * True from launchActivityWithEvent until startTracking runs; while set, recorded locations
     * are neither posted nor used for another relaunch.
     */
    private Boolean isRelaunching = false;

    private Boolean isForeground = false;
    /**
     * Taken from the startId of the latest onStartCommand and passed to startForeground as the
     * notification id.
     */
    private int foregroundId;
    private Handler handler     = null;

    private PendingIntent stopTimeoutIntent  = null;
    /**
     * Wall-clock start of the stop countdown in milliseconds; 0 means no countdown is running.
     */
    private long stopTimeoutStart = 0;
    /**
     * Position captured when the stop countdown starts; a later fix farther than the stationary
     * radius from it restarts the countdown.
     */
    private Location stationaryLocation = null;

    private Date stopAfter;
    /**
     * Time of the last purge of old records, used to run deleteByKey at most about once per day.
     */
    private Calendar lastPurge;

    private Location lastMotionLocation;
    /**
     * Most recent processed location; it feeds heartbeats, cached current-position answers, the
     * fallback in requestLastLocation and the duplicate-fix filter.
     */
    private Location lastLocation;
    /**
     * Anchor for odometer distances: each new fix adds its distance from this point, and the
     * anchor then moves to the new fix if it is accurate enough.
     */
    private Location odometerReference;

    /**
     * Rolling window of at most 11 recent accuracy values, used to compute the median kept in
     * averageAccuracy.
     */
    private ArrayList accuracyHistory = new ArrayList();
    private Float averageAccuracy;
    private DetectedActivity lastActivity;

    private LocationStore database;
    private ToneGenerator toneGenerator;
    /**
     * Reply bundle held while an HTTP sync is running; it is completed and posted by the
     * sync-result or VolleyError handler and then reset to null.
     */
    private Bundle pendingResponse;
    private LocationSyncManager httpService;
    /**
     * Latest start intent; its string extra is the action that selects boot, sync or other startup
     * paths in onStartCommand, onConnected and startTracking.
     */
    private Intent startIntent;
    private Boolean debugMode               = false;
    /**
     * In-memory odometer in metres, loaded from Settings and written back to Settings on every
     * change.
     */
    private float odometer                  = 0;

    private Handler delayHandler            = null;
    private SharedPreferences prefs;
    /**
     * Set in onDestroy so a Play Services connection that completes afterwards disconnects instead
     * of starting tracking.
     */
    private Boolean destroyed       = false;

    /**
     * Reports whether onStartCommand has run without a matching releaseResources.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so the handler, preferences and database below are rebuilt
        // on each restart of the service.
        instance        = this;
        this.startIntent        = intent;
        this.foregroundId   = startId;
        this.handler                    = new Handler();
        EventBus eventBus = EventBus.getDefault();
        // Register to receive events.
        synchronized (eventBus) {
            // The registration check prevents a second register call on repeated start commands,
            // which EventBus would reject for an already registered subscriber.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
        // The preferences must be opened before Settings.init, because loadSettings and every
        // Settings getter below read from them.
        this.prefs  = getSharedPreferences(StringDecryptor.decrypt(""), Context.MODE_PRIVATE);
        Settings.init(prefs);

        TSLog.logWithSuffix(StringDecryptor.decrypt(""));

        loadSettings();
        TSLog.logEmpty();
        // When the activity check fails the service posts a stop event and ends itself;
        // START_NOT_STICKY keeps Android from recreating it.
        if (!Settings.activityIsLoaded(this.getPackageName())) {
            this.shutdownService();
            return Service.START_NOT_STICKY;
        }
        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence warning = StringDecryptor.decrypt("");
            Toast.makeText(getApplicationContext(), warning, Toast.LENGTH_LONG).show();
            TSLog.logWarning(warning.toString());
        }

        // Each start opens the store and purges records older than the configured number of days,
        // which also resets the daily purge clock in lastPurge.
        this.database = new SqliteLocationStore(getApplicationContext());
        this.database.deleteByKey(Settings.getMaxDaysToPersist());
        lastPurge   = Calendar.getInstance();

        // The sync manager is given the database that was just opened, so this order must be kept.
        this.httpService = new LocationSyncManager(this, database);

        String action = getIntentAction();
        // One particular start action only syncs stored locations; when tracking is disabled the
        // service returns without connecting to Play Services.
        if (action.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            this.syncPendingLocations();
            if (!this.enabled) {
                return Service.START_NOT_STICKY;
            }
        }
        // Tell Android to start this service in startForeground mode.
        if (this.enabled && Settings.getForegroundService()) {
            startForegroundNotification();
        }

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = ConnectionResult.SUCCESS;

        // Link to Google API
        if (ConnectionResult.SUCCESS == (result = apiAvailability.isGooglePlayServicesAvailable(this))) {
            TSLog.logVerbose(StringDecryptor.decrypt(""));
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        } else {
            result = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
            TSLog.logError(StringDecryptor.decrypt("") + result);
            this.sendStatusCode(result);
        }

        // With stopOnTerminate set, Android does not recreate the service after killing it;
        // otherwise it is restarted with a null intent, which getIntentAction turns into an empty
        // action.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Returns the action extra of the start intent, or an empty string when there is no intent or
     * no extra, so callers can call equalsIgnoreCase without a null check.
     */
    private String getIntentAction() {
        String action = "";
        if (startIntent != null && startIntent.hasExtra(StringDecryptor.decrypt(""))) {
            action = startIntent.getStringExtra(StringDecryptor.decrypt(""));
        }
        return action;
    }

    /**
     * Posts the started bundle exactly once per start; hasStarted is set before posting, so a
     * reentrant call returns early.
     */
    private void postStartedEvent() {
        if (hasStarted) { return; }

        hasStarted  = true;

        Bundle event = new Bundle();
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        EventBus.getDefault().post(event);
    }

    @TargetApi(21)
    private void startForegroundNotification() {
        TSLog.logVerbose(StringDecryptor.decrypt(""));
        isForeground    = true;
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        Intent notifyIntent = pm.getLaunchIntentForPackage(context.getPackageName());

        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        CharSequence title      = Settings.getNotificationTitle();
        String color            = Settings.getNotificationColor();

        if (title == null) {
            title = context.getString(ai.labelRes);
        }

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getNotificationIconResId());
        // Colour is applied only on API 21 and newer; a string that Color.parseColor cannot parse
        // makes it throw IllegalArgumentException.
        if (color != null && Build.VERSION.SDK_INT >= 21) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);
        Notification notification = buildNotification(builder);

        notification.flags |= Notification.FLAG_ONGOING_EVENT;      // must canNOT be cleared
        notification.flags |= Notification.FLAG_NO_CLEAR;           // Must persist in statusbar
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        startForeground(foregroundId, notification);
    }

    // Kill the foreground Notification
    private void stopForegroundNotification() {
        TSLog.logVerbose(StringDecryptor.decrypt(""));
        isForeground = false;
        stopForeground(true);
    }

    @TargetApi(15)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        }
        return builder.getNotification();
    }

    /**
     * Resolves the configured icon name to a resource id. getIdentifier returns 0 for an unknown
     * name, so the app's own icon is used in that case or when no name is set.
     */
    private int getNotificationIconResId() {
        Context context = getApplicationContext();
        int iconResId = 0;
        String iconName = Settings.getNotificationIcon();

        if (iconName != null) {
            iconResId = context.getResources().getIdentifier(iconName, null, context.getPackageName());
        }
        if (iconResId <= 0) {
            iconResId = context.getApplicationInfo().icon;
        }
        return iconResId;
    }
    
    /**
     * Starts the stop countdown: earlier alarms are cancelled first, the odometer reference
     * becomes the stationary position, and a wake-up alarm is set stopTimeout minutes ahead; with
     * a timeout of 5 the alarm fires 300,000 ms from now.
     */
    private void scheduleStopTimeout() {
        cancelStopTimeout();
        
        if (odometerReference != null) {
            stationaryLocation = odometerReference;
            TSLog.logDebug(StringDecryptor.decrypt("") + stationaryLocation);
        }
        playDebugSound(StringDecryptor.decrypt(""));
        
        stopTimeoutStart    = System.currentTimeMillis();
        Calendar calendar   = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimeoutStart);
        calendar.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent intent   = new Intent(this, LocationService.class);
        intent.setAction(StringDecryptor.decrypt(""));
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so only
        // the newest countdown alarm can fire.
        stopTimeoutIntent   = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptor.decrypt(""));
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
    }
    
    /**
     * Always clears the countdown fields; the alarm itself is cancelled only when a countdown was
     * running and its pending intent still exists.
     */
    private void cancelStopTimeout() {                
        // Cancel previous stop-timeout.
        if ((stopTimeoutStart > 0) && (stopTimeoutIntent != null)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptor.decrypt(""));
            alarmManager.cancel(stopTimeoutIntent);
            TSLog.logTagged(StringDecryptor.decrypt(""));

            if (isMovingState()) {
                playDebugSound(StringDecryptor.decrypt(""));
            }
        }
        stationaryLocation = null;
        stopTimeoutStart = 0;
    }
    
    /**
     * Rebuilds a pending intent matching the heartbeat one and cancels the alarm through it, so no
     * stored reference to the heartbeat intent is needed.
     */
    private void cancelHeartbeat() {
        TSLog.logTagged(StringDecryptor.decrypt(""));
        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptor.decrypt(""));
        Intent intent   = new Intent(this, LocationService.class);
        intent.setAction(StringDecryptor.decrypt(""));
        PendingIntent pendingIntent   = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Cancels any earlier heartbeat, then schedules a repeating wake-up alarm; for an interval of
     * 60 the first tick comes 60 s from now and repeats every 60,000 ms.
     */
    private void scheduleHeartbeat(Integer interval) {
        cancelHeartbeat();

        TSLog.logTagged(StringDecryptor.decrypt(""));
        Calendar calendar   = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, interval);

        Intent intent   = new Intent(this, LocationService.class);
        intent.setAction(StringDecryptor.decrypt(""));
        PendingIntent pendingIntent   = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptor.decrypt(""));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (interval * 1000), pendingIntent);
    }
    
    /**
     * Runs when the stop-timeout alarm fires: it clears the countdown and switches the service to
     * stationary through applyMovingState(false).
     */
    private void resetStopDetection() {
        TSLog.logTagged(StringDecryptor.decrypt(""));
        AlarmManager alarmManager = (AlarmManager) getSystemService(StringDecryptor.decrypt(""));
        alarmManager.cancel(stopTimeoutIntent);
        stopTimeoutIntent   = null;
        stopTimeoutStart    = 0;
        stationaryLocation  = null;
        applyMovingState(false);
    }
    
    /**
     * Reports the last known location to listeners on each heartbeat tick. It relaunches the app
     * instead when forceReloadOnHeartbeat is set and the app has no running task.
     */
    private void handleHeartbeat() {
        TSLog.logTagged(StringDecryptor.decrypt(""));
        Bundle bundle = new Bundle();
        bundle.putBoolean(StringDecryptor.decrypt(""), true); 
        bundle.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        
        this.playDebugSound(StringDecryptor.decrypt(""));
        // Without a last location there is nothing to report.
        if (lastLocation == null) {
            TSLog.logWarning(StringDecryptor.decrypt(""));
            return;
        }
        // The heartbeat marker is written into the extras of lastLocation itself, so it stays on
        // that object for later uses as well.
        Location location = lastLocation;
        Bundle extras = location.getExtras();
        extras.putBoolean(StringDecryptor.decrypt(""), true);
            
        bundle.putString(StringDecryptor.decrypt(""), locationToJson(location, lastActivity).toString());    

        if (Settings.getForceReloadOnHeartbeat() && !isAppInForeground()) {
            launchActivityWithEvent(FORCE_RELOAD_HEARTBEAT, bundle);
            // Clear the relaunch extra from the start intent.
            if ((this.startIntent != null) && this.startIntent.hasExtra(StringDecryptor.decrypt(""))) {
                this.startIntent.removeExtra(StringDecryptor.decrypt(""));
            }
        } else {
            EventBus.getDefault().post(bundle);
        }        
    }

    /**
     * Posts a stop bundle before stopSelf so listeners learn the service ended because the
     * activity check in onStartCommand failed.
     */
    private void shutdownService() {
        TSLog.logWithSuffix(StringDecryptor.decrypt(""));
        TSLog.logPrefixed(this.getPackageName());
        TSLog.logPrefixed(StringDecryptor.decrypt(""));

        Bundle event = new Bundle();
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), false);
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        EventBus.getDefault().post(event);

        stopSelf();
    }

    /**
     * Is Location Settings enabled?
     */
    private Boolean isLocationEnabled() {
        // Location counts as enabled when at least one of the two checked providers is on; only
        // when both are off is locationError set to DENIED.
        LocationManager lm = (LocationManager) getSystemService(StringDecryptor.decrypt(""));

        if (!lm.isProviderEnabled(StringDecryptor.decrypt("")) && !lm.isProviderEnabled(StringDecryptor.decrypt(""))) {
            locationError = LOCATION_ERROR_DENIED;
            TSLog.logWarning(StringDecryptor.decrypt(""));
            return false;
        }

        locationError = null;
        return true;
    }

    /**
     * Post an event with the Google Play Services status code.
     */
    void sendStatusCode(int code) {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putInt(StringDecryptor.decrypt(""), code);
        EventBus.getDefault().post(event);
    }

    /**
     * Reloads Settings and applies them to the live service: a running location request is
     * updated, the heartbeat is rescheduled, and the foreground notification is shown or removed.
     */
    private void loadSettings () {
        Settings.load();

        Bundle options = Settings.values;
        this.odometer               = Settings.getOdometer();
        this.enabled                = Settings.getEnabled();

        if (options.containsKey(StringDecryptor.decrypt(""))) {
            this.debugMode = options.getBoolean(StringDecryptor.decrypt(""), this.debugMode);
        }

        // Stop the service after the configured number of minutes
        if (options.containsKey(StringDecryptor.decrypt(""))) {
            int minutes = options.getInt(StringDecryptor.decrypt(""), 0);
            // A positive duration sets an absolute stop time; with 30 minutes stopAfter is now
            // plus 1,800,000 ms, and the activity-recognition handler stops the service after it
            // passes.
            if (minutes > 0) {
                this.stopAfter  = new Date(System.currentTimeMillis() + (minutes * 60 * 1000));
            }
        }
        // The request is changed only when updates are already set up; updateLocationRequest
        // re-registers it so the new values take effect.
        if (locationRequest != null) {
            locationRequest.setPriority(Settings.getDesiredAccuracy());
            locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
            locationRequest.setMaxWaitTime(Settings.getDeferTime());
            locationRequest.setInterval(Settings.getLocationUpdateInterval());
            locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
            updateLocationRequest();
        }
        // The heartbeat is cancelled first and rescheduled only while enabled, started,
        // stationary, in location-tracking mode and with a positive interval, matching the rule in
        // applyMovingState.
        cancelHeartbeat();
        if (this.enabled && this.hasStarted && !isMovingState() && Settings.isLocationTrackingMode() && (Settings.getHeartbeatInterval() > 0)) {
            scheduleHeartbeat(Settings.getHeartbeatInterval());
        }
        // Foreground mode follows the setting only while tracking is enabled; a disabled service
        // keeps whatever foreground state it already has.
        if (this.enabled) {
            if (Settings.getForegroundService() && !this.isForeground) {
                startForegroundNotification();
            } else if (!Settings.getForegroundService() && this.isForeground) {
                stopForegroundNotification();
            }
        }

        Settings.print();
     }

    /**
     * Treats the undecided null state as stationary.
     */
    private boolean isMovingState() {
        return (isMoving != null) ? isMoving : false;
    }

    /**
     * Fetch the stored url
     */
    @Nullable private String getStoredUrl() {
        if (Settings.values.containsKey(StringDecryptor.decrypt(""))) {
            String url  = Settings.values.getString(StringDecryptor.decrypt(""));
            if ((url != null) && (url.length() > 0)) {
                return url;
            }
            return null;
        }
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        TSLog.logError(StringDecryptor.decrypt(""));
    }

    public void onConnectionSuspended(int cause) {
    }

    /**
     * Starts tracking once Play Services are connected; it first disconnects and stops if settings
     * are invalid or the service was destroyed while connecting.
     */
    @Override
    public void onConnected(Bundle bundle) { 
        if (!Settings.isValid() || this.destroyed) {
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            return;
        }
        TSLog.logVerbose(StringDecryptor.decrypt("")
                + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + StringDecryptor.decrypt(""));
        // The activity-recognition pending intent must exist before startTracking, because
        // startActivityRecognition registers updates with it.
        activityRecognitionIntent   = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class), PendingIntent.FLAG_CANCEL_CURRENT);

        if (startIntent != null) {
            TSLog.logDebug(StringDecryptor.decrypt("") + this.getIntentAction());
        }
        String action = this.getIntentAction();

        // One start action asks for a single current position, using any options passed in the
        // start intent. When tracking is disabled, the service stops there, and stops itself too
        // if location is off.
        if (action.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            Bundle options = new Bundle();
            if ((this.startIntent != null) && this.startIntent.hasExtra(StringDecryptor.decrypt(""))) {
                options.putString(StringDecryptor.decrypt(""), this.startIntent.getStringExtra(StringDecryptor.decrypt("")));
            }
            // Test that location-services are available
            if (!isLocationEnabled()) {
                onLocationError(LOCATION_ERROR_DENIED);
                if (!this.enabled) {
                    stopSelf();
                }
            } else {
                getCurrentPosition(options);
            }
            // Stop here when tracking is not enabled
            if (!this.enabled) { return; }
        } else if (action.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            // Another action clears the moving state so that applyMovingState in startTracking
            // sees a change and runs a full transition.
            isMoving = null;
        }

        startTracking();
    }

    /**
     * Marks tracking enabled and, on first start, sets up geofencing and either
     * activity-recognition-driven tracking or a single location request, depending on the tracking
     * mode.
     */
    private void startTracking() {
        this.enabled        = true;
        isRelaunching       = false;
        if ((googleApiClient != null) && googleApiClient.isConnected()) {
            String action = getIntentAction();
            // Two start actions force the tracking mode stored in Settings before the mode is read
            // below.
            if (action.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                Settings.setTrackingMode(StringDecryptor.decrypt(""));
            } else if (action.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                Settings.setTrackingMode(StringDecryptor.decrypt(""));
            }
            TSLog.logTagged(StringDecryptor.decrypt("") + Settings.getTrackingMode());
            if (!this.hasStarted) {
                TSGeofence.init(this, googleApiClient);
            
                // In location-tracking mode isMoving is nulled first, so applyMovingState always
                // performs a full transition to the persisted moving state.
                if (Settings.isLocationTrackingMode()) {
                    startActivityRecognition();
                    isMoving = null;
                    applyMovingState(Settings.getIsMoving());
                } else {
                    // In the other tracking mode the service stays stationary and asks for just
                    // one location.
                    JSONObject params = new JSONObject();
                    isMoving = false;
                    requestLocation(params);
                }
                this.postStartedEvent();
            // Already started
            } else {
                // A repeated start only re-applies the persisted moving state; with an unchanged
                // state applyMovingState requests one location.
                TSLog.logDebug(StringDecryptor.decrypt("") + Settings.getIsMoving());
                applyMovingState(Settings.getIsMoving());
            }
        } else {
            TSLog.logError(StringDecryptor.decrypt(""));
        }
    }
    /**
     * Delivers stored locations: over HTTP when a URL is set, otherwise by posting them all in the
     * reply and deleting them from the store.
     */
    private void syncPendingLocations() {
        // A non-null pendingResponse means a sync is still waiting for its result, so a fixed
        // reply is posted at once instead of starting another one.
        if (pendingResponse != null) {
            Bundle event = new Bundle();
            event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            event.putBoolean(StringDecryptor.decrypt(""), true);
            event.putBoolean(StringDecryptor.decrypt(""), false);
            event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            EventBus.getDefault().post(event);

        } else {
            Bundle subscription = new Bundle();
            subscription.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            subscription.putBoolean(StringDecryptor.decrypt(""), true);
            subscription.putBoolean(StringDecryptor.decrypt(""), false);
            subscription.putString(StringDecryptor.decrypt(""), "");

            // If a url is configured, sync over HTTP
            if (Settings.getUrl() != null) {
                // Abort sync if network isn't available
                if (httpService.isNetworkAvailable()) {
                    // Don't allow a second sync request to interrupt one in progress.
                    if (!httpService.isSyncing()) {
                        // The reply is kept in pendingResponse and is completed later by the
                        // sync-result or VolleyError handler.
                        pendingResponse = subscription;
                        JSONArray locationData = new JSONArray();
                        subscription.putString(StringDecryptor.decrypt(""), locationData.toString());
                        httpService.startSync();
                    } else {
                        TSLog.logDebug(StringDecryptor.decrypt(""));
                    }
                } else {
                    subscription.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                    EventBus.getDefault().post(subscription);
                }
            } else {
                // The records are deleted from the store before the reply is posted, so they exist
                // after this only in the posted JSON.
                List<LocationRecord> locations = database.getAll();
                database.deleteBatch(locations);

                JSONArray json = new JSONArray();
                if (!locations.isEmpty()) {
                    for (LocationRecord record : locations) {
                        json.put(record.json);
                    }
                }
                subscription.putString(StringDecryptor.decrypt(""), json.toString());
                subscription.putBoolean(StringDecryptor.decrypt(""), true);
                EventBus.getDefault().post(subscription);
                if (!enabled) {
                    stopSelf();
                }
            }
        }
    }

    /**
     * Applies a configuration change: it reloads settings, confirms to the caller with the
     * caller's identifier, re-registers activity recognition and resumes location updates when
     * moving.
     */
    private void handleConfigChange(Bundle options) {
        TSLog.logWithSuffix(StringDecryptor.decrypt(""));
        this.loadSettings();

        TSLog.logEmpty();

        // Respond to the caller
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), options.getString(StringDecryptor.decrypt("")));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        EventBus.getDefault().post(event);
        // Re-apply activity recognition with the current settings
        startActivityRecognition();

        if (Settings.getIsMoving()) {
            this.startLocationUpdates();
        }
    }

    /**
     * Adds one geofence from the bundle's values; the dwell delay is read only when the dwell
     * option is present and defaults to 0.
     */
    private void addGeofence(Bundle options) {
        String identifier = options.getString(StringDecryptor.decrypt(""));
        Boolean notifyOnEntry = false;
        Boolean notifyOnExit = false;
        Boolean notifyOnDwell = false;
        int loiteringDelay = 0;

        if (options.containsKey(StringDecryptor.decrypt(""))) { notifyOnEntry = options.getBoolean(StringDecryptor.decrypt("")); }
        if (options.containsKey(StringDecryptor.decrypt(""))) { notifyOnExit = options.getBoolean(StringDecryptor.decrypt("")); }
        if (options.containsKey(StringDecryptor.decrypt(""))) {
            notifyOnDwell = options.getBoolean(StringDecryptor.decrypt(""));
            if (options.containsKey(StringDecryptor.decrypt(""))) { loiteringDelay = options.getInt(StringDecryptor.decrypt("")); }
        }

        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putString(StringDecryptor.decrypt(""), identifier);
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), false);
        // TSGeofence.add signals invalid arguments with IllegalArgumentException; its message is
        // put in the reply instead of a result of true.
        try {
            TSGeofence.add(
                    identifier,
                    options.getFloat(StringDecryptor.decrypt("")),
                    options.getDouble(StringDecryptor.decrypt("")),
                    options.getDouble(StringDecryptor.decrypt("")),
                    notifyOnEntry,
                    notifyOnExit,
                    notifyOnDwell,
                    loiteringDelay
            );
            event.putBoolean(StringDecryptor.decrypt(""), true);
        } catch (IllegalArgumentException e) {
            TSLog.logError(StringDecryptor.decrypt(""));
            e.printStackTrace();
            event.putString(StringDecryptor.decrypt(""), e.getMessage());
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Adds a batch of geofences given as a JSON array string; on failure the reply carries
     * TSGeofence's collected errors.
     */
    private void addGeofences(Bundle options) {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), false);

        try {
            JSONArray geofences = new JSONArray(options.getString(StringDecryptor.decrypt("")));
            boolean result = TSGeofence.add(geofences);
            event.putBoolean(StringDecryptor.decrypt(""), result);
            if (!result) {
                event.putString(StringDecryptor.decrypt(""), TSGeofence.getErrors());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Replies with the geofence JSON array stored in preferences, or an empty array when nothing
     * is stored or the stored text does not parse.
     */
    private void getStoredGeofences(Bundle options) {
        Bundle event = new Bundle();
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putString(StringDecryptor.decrypt(""), options.getString(StringDecryptor.decrypt("")));

        JSONArray geofences = new JSONArray();
        if (prefs.contains(StringDecryptor.decrypt(""))) {
            try {
                geofences = new JSONArray(prefs.getString(StringDecryptor.decrypt(""), StringDecryptor.decrypt("")));
            } catch (JSONException e) {
                TSLog.logError(StringDecryptor.decrypt(""));
                e.printStackTrace();
            }
        }
        event.putString(StringDecryptor.decrypt(""), geofences.toString());
        EventBus.getDefault().post(event);
    }

    /**
     * Handles a manual moving or stationary request. It works only in location-tracking mode and
     * only with providers enabled; otherwise it replies with DENIED or TRACKING_MODE_DISABLED.
     */
    private void changeMotionState(Bundle options) {
        Bundle event = new Bundle();

        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);

        // Only applies in location tracking mode.
        if (Settings.isLocationTrackingMode()) {
            if (isLocationEnabled()) {
                Boolean moving = options.getBoolean(StringDecryptor.decrypt(""));
                applyMovingState(moving);

                event.putBoolean(StringDecryptor.decrypt(""), true);
                event.putBoolean(StringDecryptor.decrypt(""), moving);
            } else {
                event.putBoolean(StringDecryptor.decrypt(""), false);

                event.putInt(StringDecryptor.decrypt(""), LOCATION_ERROR_DENIED);
                onLocationError(LOCATION_ERROR_DENIED);
            }
        } else {
            event.putBoolean(StringDecryptor.decrypt(""), false);
            event.putInt(StringDecryptor.decrypt(""), LOCATION_ERROR_TRACKING_MODE_DISABLED);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Replies whether the store holds at least one record, echoing the caller's identifier.
     */
    private void hasPendingLocations(Bundle options) {
        boolean hasLocations = this.database.count() > 0;
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), options.getString(StringDecryptor.decrypt("")));
        event.putBoolean(StringDecryptor.decrypt(""), hasLocations);
        EventBus.getDefault().post(event);
    }

    /**
     * Parses a caller-supplied JSON location and inserts it subject to the record cap; after a
     * successful insert it starts a sync when autoSync, a URL and network are all present.
     */
    private void insertLocation(Bundle options) {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), false);
        try {
            JSONObject location = new JSONObject(options.getString(StringDecryptor.decrypt("")));
            event.putString(StringDecryptor.decrypt(""), location.getString(StringDecryptor.decrypt("")));
            boolean result = this.database.insert(location, Settings.getMaxRecordsToPersist());
            event.putBoolean(StringDecryptor.decrypt(""), result);

            String url = getStoredUrl();
            if (result && Settings.getAutoSync() && (url != null) && httpService.isNetworkAvailable()) {
                httpService.startSync();
            }
            event.putBoolean(StringDecryptor.decrypt(""), result);
        } catch (JSONException e) {
            TSLog.logError(StringDecryptor.decrypt(""));
            e.printStackTrace();
            event.putString(StringDecryptor.decrypt(""), e.getMessage());
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Persists stationary as the moving state, so the next start begins stationary. It then stops
     * geofence monitoring and ends the service, and onDestroy releases the rest.
     */
    private void stopTracking(Bundle options) {
        TSLog.logVerbose(StringDecryptor.decrypt(""));
        Settings.setIsMoving(false);
        TSGeofence.stopMonitoring();
        stopSelf();
    }

    /**
     * Posts a reply echoing the requested flag before acting; a false flag stops tracking
     * entirely, a true flag is only logged.
     */
    private void handleForegroundChange(Bundle options) {
        Boolean enabled     = options.getBoolean(StringDecryptor.decrypt(""));
        Bundle event        = new Bundle();

        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), enabled);
        event.putBoolean(StringDecryptor.decrypt(""), true);
        EventBus.getDefault().post(event);
        if (!enabled) {
            TSLog.logVerbose(StringDecryptor.decrypt("") + options);
            stopTracking(options);
        } else {
            TSLog.logVerbose(StringDecryptor.decrypt("") + options);
        }
    }

    /**
     * Replies with the record count; a negative count from the store leaves the second boolean
     * false and omits the count.
     */
    private void getLocationCount(Bundle options) {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), false);

        int count = this.database.count();
        if (count >= 0) {
            event.putBoolean(StringDecryptor.decrypt(""), true);
            event.putInt(StringDecryptor.decrypt(""), count);
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Unlike syncPendingLocations without a URL, this returns all stored records without deleting
     * them.
     */
    private void getLocations() {
        Bundle event = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);

        List<LocationRecord> locations = database.getAll();
        JSONArray json = new JSONArray();

        for (LocationRecord record : locations) {
            json.put(record.json);
        }

        event.putString(StringDecryptor.decrypt(""), json.toString());

        EventBus.getDefault().post(event);
    }

    /**
     * Replies with the in-memory odometer, which matches the value last written to Settings.
     */
    private void getOdometerEvent() {
        Bundle event = new Bundle();
        
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putFloat(StringDecryptor.decrypt(""), this.odometer);
        EventBus.getDefault().post(event);
    }

    /**
     * Posts an error bundle with the given code; the debug tone plays only in debug mode.
     */
    private void onLocationError(Integer errorCode) {
        TSLog.logInfo(StringDecryptor.decrypt("") + errorCode);
        if (debugMode) {
            this.playDebugSound(StringDecryptor.decrypt(""));
        }

        Bundle error = new Bundle();

        error.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        error.putBoolean(StringDecryptor.decrypt(""), true);
        error.putBoolean(StringDecryptor.decrypt(""), false);
        error.putInt(StringDecryptor.decrypt(""), errorCode);
        EventBus.getDefault().post(error);
    }

    /**
     * Get the current position.
     * If the last location is recent and accurate enough, use it.
     * Otherwise request a new location.
     * @param config options bundle
     */
    private void getCurrentPosition(Bundle config) {
        // First test that location-services are available
        if (!isLocationEnabled()) {
            onLocationError(LOCATION_ERROR_DENIED);
            return;
        }
        JSONObject options = new JSONObject();
        try {
            if (config.containsKey(StringDecryptor.decrypt(""))) {
                options = new JSONObject(config.getString(StringDecryptor.decrypt("")));
            }
            if (options.has(StringDecryptor.decrypt("")) && (lastLocation != null)) {
                long maximumAge = options.getLong(StringDecryptor.decrypt(""));
                long now        = System.currentTimeMillis();
                // diff is the time left before lastLocation exceeds maximumAge; a 30 s old fix
                // with maximumAge 60000 gives 30000, so it may be reused, while a 90 s old fix
                // gives -30000.
                long diff       = lastLocation.getTime() - now + maximumAge;

                if (diff >= 0) {
                    Integer maximumAccuracy = null;
                    if (options.has(StringDecryptor.decrypt(""))) {
                        maximumAccuracy = options.getInt(StringDecryptor.decrypt(""));
                    }
                    // With no accuracy limit any fresh fix qualifies; with a limit of 50 a fix
                    // with accuracy 65 m falls through to a new request.
                    if ((maximumAccuracy == null) || (lastLocation.getAccuracy() <= maximumAccuracy)) {
                        List<Location> list = new ArrayList<Location>();
                        list.add(lastLocation);
                        LocationResult result = LocationResult.create(list);
                        LocationCollector collector = new LocationCollector(lastLocation);
                        // The collector is registered before the result is dispatched so that the
                        // result handler can find it by its request id.
                        pendingLocations.put(collector.requestId, collector);
                        onEventBackgroundThread(result);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestLocation(options);
    }

    /**
     * Clears the odometer in memory and in Settings, then confirms to listeners.
     */
    private void resetOdometer() {
        clearOdometer();

        Bundle event    = new Bundle();
        event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putBoolean(StringDecryptor.decrypt(""), true);
        EventBus.getDefault().post(event);
    }

    /**
     * Plays the given ToneGenerator tone for 1000 ms on the shared lazily created generator.
     */
    private void playTone(int tone) {
        this.getToneGenerator().startTone(tone, 1000);
    }

    /**
     * Updates accuracy statistics, adds distance to the odometer when moving or when the fix came
     * from one matching provider, then moves the reference and records lastLocation.
     */
    private void processLocation(Location location) {
        Float accuracy = location.getAccuracy();
        updateAverageAccuracy(accuracy);

        boolean isProvider = false;
        Bundle extras = location.getExtras();
        if (extras.containsKey(StringDecryptor.decrypt(""))) {
            String provider = extras.getString(StringDecryptor.decrypt(""));
            if (provider != null) {
                isProvider = provider.equalsIgnoreCase(StringDecryptor.decrypt(""));
            }
        }

        // Accumulate odometer when moving state OR is provider used
        if (isMovingState() || isProvider) {
            accumulateOdometer(location);
        }
        // Keep the most recent sufficiently accurate location as the odometer reference.
        if ((odometerReference == null) || (accuracy <= Settings.MAXIMUM_LOCATION_ACCURACY)) {
            odometerReference = location;
        }
        lastLocation    = location;
    }

    /**
     * Keeps the median of the last 11 accuracies: sorted [5, 8, 10, 20] gives (10 + 8) / 2 = 9,
     * and sorted [5, 8, 10] gives 8.
     */
    private void updateAverageAccuracy(float accuracy) {
        // Update averageAccuracy (median of recent accuracies);
        accuracyHistory.add(accuracy);
        // Keep at most 11 entries
        if (accuracyHistory.size() > 11) {
            // When the window grows to 12 entries, the oldest entry is removed.
            accuracyHistory.remove(0);
        }
        ArrayList ranked = new ArrayList(accuracyHistory);
        Collections.sort(ranked, new FloatComparator(this));

        int medianIndex = ranked.size() / 2;
        if (ranked.size() == 1) {
            averageAccuracy = (Float) ranked.get(0);
        }
        else if (ranked.size() % 2 > 0) {
            averageAccuracy = (Float) ranked.get(medianIndex);
        } else {
            averageAccuracy = ((Float) ranked.get(medianIndex) + (Float) ranked.get(medianIndex - 1)) / 2;
        }
        TSLog.logVerbose(StringDecryptor.decrypt("") + averageAccuracy);
    }

    @Subscribe
    public void onEventBackgroundThread(VolleyError error) {
        TSLog.logDebug(StringDecryptor.decrypt("") + error);
        if (pendingResponse != null) {
            pendingResponse.putBoolean(StringDecryptor.decrypt(""), false);
            EventBus.getDefault().post(pendingResponse);
            pendingResponse = null;
        }
        if (!enabled) { this.stopSelf(); }
    }

    @Subscribe
    public void onEventBackgroundThread(Intent intent) {
        String scheduledAction = intent.getAction();
        if (scheduledAction == null) { return; }
        if (scheduledAction.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            handleHeartbeat();

        } else if (scheduledAction.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            resetStopDetection();
        }
    }

    /**
     * Handles sync results.
     */
    @Subscribe
    public void onEventBackgroundThread(BundleEvent event) {
        // Only the sync-result event is handled; a successful result copies the response payload
        // into the waiting reply before posting it.
        if (event.name.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            Bundle result = event.getBundle();

            Boolean success = result.getBoolean(StringDecryptor.decrypt(""));

            if (pendingResponse != null) {
                pendingResponse.putBoolean(StringDecryptor.decrypt(""), success);

                if (success) {
                    pendingResponse.putString(StringDecryptor.decrypt(""), result.getString(StringDecryptor.decrypt("")));
                }
                EventBus.getDefault().post(pendingResponse);
                pendingResponse = null;
            }
            // Once sync completes, a service that is no longer tracking has no further work and
            // stops.
            if (!enabled) { this.stopSelf(); }
        }
    }

    /**
     * Main handler for action bundles posted on the event bus.
     * @param config action bundle
     */
    @Subscribe
    public void onEventBackgroundThread(Bundle config) {
        // Bundles that contain this key are ignored here before the settings check.
        if (config.containsKey(StringDecryptor.decrypt(""))) { return; }
        // Do nothing when the settings aren't valid
        if (!Settings.isValid()) { return; }

        TSLog.logRaw(config.toString());
        String action   = config.getString(StringDecryptor.decrypt(""));

        // The first chain handles configuration and start commands, and the second chain is tested
        // independently afterwards, so an action is checked against both.
        if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            handleConfigChange(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            if (startIntent != null) {
                startIntent.putExtra(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            } else {
                TSLog.logWarning(StringDecryptor.decrypt("") + config);
            }
            // Clearing hasStarted makes startTracking run its first-start path again,
            // re-initialising geofences, activity recognition and the started event.
            hasStarted = false;
            startTracking();
        }
        if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            getLocations();

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            changeMotionState(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            syncPendingLocations();

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            getOdometerEvent();

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            resetOdometer();

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            addGeofence(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            addGeofences(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            removeGeofence(config.getString(StringDecryptor.decrypt("")));

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            destroyAllGeofences();

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            getStoredGeofences(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            playTone(config.getInt(StringDecryptor.decrypt("")));

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            getCurrentPosition(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            hasPendingLocations(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            insertLocation(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            getLocationCount(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            stopTracking(config);

        } else if (StringDecryptor.decrypt("").equalsIgnoreCase(action)) {
            handleForegroundChange(config);

        } else if (ACTION_CLEAR_DATABASE.equalsIgnoreCase(action)) {
            database.clear();
        }
    }

    /**
     * Runs when an ActivityRecognition event has been fired
     * @param result the activity recognition result
     */
    @Subscribe
    public void onEventBackgroundThread(ActivityRecognitionResult result) {

        if (!Settings.isValid()) { return; }

        lastActivity = result.getMostProbableActivity();
        String activityName = getActivityName(lastActivity.getType());
        int confidence  = lastActivity.getConfidence();
        TSLog.logTagged(StringDecryptor.decrypt("") + activityName + StringDecryptor.decrypt("") + confidence + StringDecryptor.decrypt(""));

        // locationError reflects the previous provider check, so comparing it with a fresh
        // isLocationEnabled call detects providers being turned back on or off.
        Boolean gettingLocationError    = (locationError != null);
        Boolean haveLocatonPermission   = isLocationEnabled();

        // Location became available again after an error.
        if (gettingLocationError && haveLocatonPermission) {
            TSLog.logWarning(StringDecryptor.decrypt("") + locationError);
            // Re-applying the current state restarts location acquisition after the providers
            // return.
            applyMovingState(isMovingState());
        // Location became unavailable.
        } else if (!gettingLocationError && !haveLocatonPermission) {
            TSLog.logWarning(StringDecryptor.decrypt(""));
            onLocationError(locationError);
        }

        // Stop the service once the configured stop time has passed.
        if (stopAfter != null && new Date(result.getTime()).after(stopAfter)) {
            TSLog.logVerbose(StringDecryptor.decrypt(""));
            stopAfter = null;
            stopSelf();
            return;
        }
        // Honour stopOnTerminate while the app is not in the foreground.
        if (!isAppInForeground() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }
        boolean wasMoving = isMovingState();
        // This local isMoving shadows the field; the field's value was already captured in
        // wasMoving, and the local tells whether the activity is one of the configured trigger
        // activities.
        boolean isMoving = Settings.getTriggerActivities().contains(lastActivity.getType());
        boolean shouldAcceptStationaryLocation = false;
        boolean shouldAcceptMotionLocation = false;

        if (!wasMoving && isMoving) {
            shouldAcceptMotionLocation = true;
        }
        else if (wasMoving && !isMoving) {
            shouldAcceptStationaryLocation = true;
        }
        // With stop detection disabled, a moving-to-still change is ignored, so the service keeps
        // moving until told otherwise.
        if (Settings.getDisableStopDetection() && wasMoving && !isMoving) {
            return;
        }
        long stopTimeout = Settings.getStopTimeout();
        // Start the stop countdown on transition to a stationary state.
        if (shouldAcceptStationaryLocation && stopTimeout > 0 && (stopTimeoutStart == 0)) {
            TSLog.logTagged(StringDecryptor.decrypt("") + stopTimeout + StringDecryptor.decrypt(""));
            scheduleStopTimeout();
            return;
        }
        
        // A non-moving activity while the stop countdown is running.
        if (!isMoving && (stopTimeoutStart > 0)) {
            long delta = System.currentTimeMillis() - stopTimeoutStart;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(delta);            
            TSLog.logDebug(StringDecryptor.decrypt("") + stopTimeout + StringDecryptor.decrypt("") + minutes);

            return;
        }
        // Cancel a pending stop-timeout on a moving activity.
        cancelStopTimeout();

        // Only changes of state go on; a moving activity while already moving stops here after the
        // countdown was cancelled.
        if (!shouldAcceptMotionLocation && !shouldAcceptStationaryLocation) {
            return;
        }
        // Low-confidence changes are dropped; with a minimum of 75, a still-to-moving change at 80
        // applies and at 60 does not.
        if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
            applyMovingState(isMoving);
        }
    }

    /**
     * Handle results from LocationCollector
     * @param collector the finished collector
     */
    @Subscribe
    public void onEventBackgroundThread(LocationCollector collector) {
        Location bestLocation = collector.getBestLocation();

        if (bestLocation != null) {
            collector.requiredCount = 0;
            collector.postEvent = false;

            List<Location> list = new ArrayList<Location>();
            list.add(bestLocation);
            this.onEventBackgroundThread(LocationResult.create(list));
            return;
        }
        // Location fetch timed out!
        TSLog.logWarning(StringDecryptor.decrypt("") +
                collector.requestId + StringDecryptor.decrypt(""));

        // The timed-out collector is dropped from the map so no later fix is routed to it.
        pendingLocations.remove(Integer.valueOf(collector.requestId));
        if (this.enabled && !hasStarted) {
            this.postStartedEvent();
        }

        Bundle error = new Bundle();
        error.putBoolean(StringDecryptor.decrypt(""), true);
        error.putBoolean(StringDecryptor.decrypt(""), false);
        error.putInt(StringDecryptor.decrypt(""), LOCATION_ERROR_TIMEOUT);
        error.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

        // A timed-out single request falls back to the last known location.
        if (collector.mode == LocationCollector.MODE_SINGLE) {
            error.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            requestLastLocation();

        } else if (collector.mode == LocationCollector.MODE_CONTINUOUS) {
            error.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        }

        // A moving service without an active location request gets a fresh moving transition;
        // nulling isMoving first makes applyMovingState see a change.
        if (enabled && isMovingState() && (locationRequest == null)) {
            isMoving = null;
            applyMovingState(true);
        }
        EventBus.getDefault().post(error);

        // A disabled service has no more tracking to do once the error is posted, so it stops.
        if (!this.enabled) { this.stopSelf(); }
    }

    @Subscribe
    public void onEventBackgroundThread(LocationResult result) {
        // Ignore locations if settings aren't valid.
        if (!Settings.isValid()) { return; }

        if (!hasStarted) {
            postStartedEvent();
        }
        locationError = null;
        Location location = result.getLastLocation();

        // Missing extras are replaced with an attached empty bundle, because the later steps write
        // flags into them.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
            location.setExtras(extras);
        }
        // Locations belonging to a LocationCollector.
        if (extras.containsKey(StringDecryptor.decrypt(""))) {
            Integer id = extras.getInt(StringDecryptor.decrypt(""));
            LocationCollector collector = (LocationCollector) this.pendingLocations.get(id);

            if (collector != null) {
                collector.addLocation(location);

                // Until the collector is complete, each sample is still recorded, but the motion
                // and continuous reporting below waits.
                if (!collector.isComplete()) {
                    playDebugSound(StringDecryptor.decrypt(""));
                    handleRecordedLocation(location);
                    return;
                }
                // The collector's best fix replaces the last received sample as the location
                // processed from here on.
                collector.finish();
                pendingLocations.remove(id);
                location = collector.getBestLocation();
                extras = location.getExtras();
                // A single-mode collector ends a motion change: the event may relaunch the app,
                // and a moving state then starts continuous updates while a stationary one stores
                // lastMotionLocation.
                if (collector.mode == LocationCollector.MODE_SINGLE) {
                    
                    extras.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                    this.sendMotionChangeEvent(location);
                    
                    if (isMovingState()) {
                        // When moving, turn on regular tracking.
                        this.startLocationUpdates();                    
                        this.playDebugSound(StringDecryptor.decrypt(""));               
                    } else {
                        TSLog.logTagged(StringDecryptor.decrypt(""));
                        lastMotionLocation = location;
                        playDebugSound(StringDecryptor.decrypt(""));
                    }
                } else if (collector.mode == LocationCollector.MODE_CONTINUOUS) {
                    TSLog.logTagged(StringDecryptor.decrypt("") + this.enabled);
                    TSLog.logRaw(StringDecryptor.decrypt("") + location);
                    playDebugSound(StringDecryptor.decrypt(""));
                }
                // Process the current location
                handleRecordedLocation(location);

                if (!this.enabled) {
                    this.stopSelf();
                    return;
                }
            } else {
                TSLog.logError(StringDecryptor.decrypt("") + id);
            }
        } else {
            // Drop a location identical to the last one.
            if (lastLocation != null && (location.getLatitude() == lastLocation.getLatitude()) && (location.getLongitude() == lastLocation.getLongitude())) {
                TSLog.logWarning(StringDecryptor.decrypt(""));
                return;
            }
            // Adjust the location-request's smallest displacement to the current speed.
            if ((locationRequest != null) && (location.getAccuracy() <= Settings.MAXIMUM_LOCATION_ACCURACY)  && !Settings.getDisableElasticity() && Settings.getDistanceFilter() > 0) {
                float newDistanceFilter = Settings.calculateDistanceFilter(location.getSpeed());
                if (newDistanceFilter != locationRequest.getSmallestDisplacement()) {
                    TSLog.logDebug(StringDecryptor.decrypt("") + locationRequest.getSmallestDisplacement() + StringDecryptor.decrypt("") + newDistanceFilter + StringDecryptor.decrypt(""));
                    locationRequest.setSmallestDisplacement(newDistanceFilter);
                    updateLocationRequest();
                }
            }
            
            // With batchSync, suppress per-location auto-sync and sync once afterwards.
            List<Location> locations = result.getLocations();
            if ((locations.size() > 0) && Settings.getAutoSync() && Settings.getBatchSync()) {
                Settings.setDisableAutoSync(true);
            }
            for (Location _location : locations) {
                handleRecordedLocation(_location);
            }            
            // The flag cleared here is the one set above for batch sync, and one sync is started
            // for the whole batch.
            if (Settings.getDisableAutoSync()) {
                Settings.setDisableAutoSync(false);
                httpService.startSync();
            }
            playDebugSound(StringDecryptor.decrypt(""));
        }

        // Restart the stop-timeout when moving beyond the stationary radius.
        if ((stopTimeoutStart > 0) && (stationaryLocation != null)) {
            float distance = location.distanceTo(stationaryLocation);

            TSLog.logDebug(StringDecryptor.decrypt("") + distance);
            // Moving beyond the stationary radius restarts the countdown, and scheduleStopTimeout
            // resets stationaryLocation to the current odometer reference.
            if (distance > Settings.getStationaryRadius()) {
                scheduleStopTimeout();
            }
        }

        // Check for stale records to purge once per day.
        Calendar now    = Calendar.getInstance();
        // Integer division by INTERVAL_DAY (86,400,000 ms) gives whole days since the last purge,
        // so 25 hours purge and 23 hours do not.
        if (((now.getTimeInMillis() - lastPurge.getTimeInMillis()) / AlarmManager.INTERVAL_DAY) >= 1) {
            database.deleteByKey(Settings.getMaxDaysToPersist());
            lastPurge   = now;
        }
    }

    /**
     * Handle a fresh location.  Persist to SQLite
     * @param location the location
     */
    private void handleRecordedLocation(Location location) {
        // Persistence defaults to on unless the record cap is 0. Locations carrying the checked
        // marker key skip processing and are never persisted, while others may override the
        // default through another extras flag.
        Boolean shouldPersist = (Settings.getMaxRecordsToPersist() != 0);
        Bundle extras = location.getExtras();
        extras.putBoolean(StringDecryptor.decrypt(""), isMovingState());

        if (!extras.containsKey(StringDecryptor.decrypt(""))) {
            processLocation(location);
            if (extras.containsKey(StringDecryptor.decrypt(""))) {
                shouldPersist = extras.getBoolean(StringDecryptor.decrypt(""));
            }
        } else {
            shouldPersist = false;
        }
        // The current odometer is stamped on every recorded location, so locationToJson can
        // include it.
        extras.putFloat(StringDecryptor.decrypt(""), this.odometer);

        if (this.enabled && shouldPersist) {
            persistLocation(location);
        }
        // While a relaunch is pending the location is stored but neither posted nor used for
        // another relaunch.
        if (isRelaunching) { return; }

        // Without a running task for the app, forceReloadOnLocationChange relaunches it with the
        // location JSON instead of posting the Location on the bus.
        if (Settings.getForceReloadOnLocationChange() && !isAppInForeground()) {
            Bundle event        = new Bundle();
            event.putString(StringDecryptor.decrypt(""), locationToJson(location, lastActivity).toString());
            launchActivityWithEvent(FORCE_RELOAD_LOCATION_CHANGE, event);

            // Clear the relaunch extra from the start intent.
            if (startIntent != null) {
                startIntent.removeExtra(StringDecryptor.decrypt(""));
            }
        } else {
            EventBus.getDefault().post(location);
        }
    }
    /**
     * Handle Geofencing events.
     *
     * @param geofenceEvent the geofencing event
     */
    @Subscribe
    public void onEventBackgroundThread(GeofencingEvent geofenceEvent) {
        if (!Settings.isValid()) { return; }

        Location location   = geofenceEvent.getTriggeringLocation();
        Bundle extras       = location.getExtras();
        if (extras == null) { extras = new Bundle(); }
        String action       = null;

        // Transitions other than enter, exit and dwell leave the action null.
        switch (geofenceEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = StringDecryptor.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = StringDecryptor.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = StringDecryptor.decrypt("");
                break;
        }
        // Only the first triggering geofence is reported, even when several fired together.
        Geofence geofence = geofenceEvent.getTriggeringGeofences().get(0);
        extras.putString(StringDecryptor.decrypt(""), geofence.getRequestId());
        extras.putString(StringDecryptor.decrypt(""), action);
        location.setExtras(extras);

        if (Settings.getMaxRecordsToPersist() != 0) {
            persistLocation(location);
        }

        Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + geofenceEvent);

        // If configured, launch the Activity with the event
        if (Settings.getForceReloadOnGeofence() && !isAppInForeground() && !isRelaunching) {
            Bundle event    = new Bundle();
            event.putString(StringDecryptor.decrypt(""), geofencingEventToJson(geofenceEvent, lastActivity).toString());
            event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            launchActivityWithEvent(FORCE_RELOAD_GEOLOCATION, event);
        }
        playDebugSound(StringDecryptor.decrypt(""));
    }

    /**
     * Switch between moving and stationary state.
     */
    private void applyMovingState(Boolean moving) {
        // Has no effect while tracking is disabled or settings are invalid, so callers must set
        // enabled first, as startTracking does.
        if (!this.enabled || !Settings.isValid()) { return; }

        Boolean hadMoving = isMoving;
        isMoving = moving;
        Settings.setIsMoving(moving);

        TSLog.logVerbose(StringDecryptor.decrypt("") + isMoving + StringDecryptor.decrypt("") + hadMoving);

        // Same state as before: just obtain a location.
        if (hadMoving == isMoving) {
            requestLocation(new JSONObject());
            return;
        }
        // Heartbeat only runs while stationary
        if ((Settings.getHeartbeatInterval() > 0) && Settings.isLocationTrackingMode()) {
            if (isMoving) {
                this.cancelHeartbeat();
            } else {
                this.scheduleHeartbeat(Settings.getHeartbeatInterval());
            }
        }

        stopLocationUpdates();
        cancelStopTimeout();
        requestSingleLocation();
    }

    /**
     * Reset odometer to 0
     */
    private void clearOdometer() {
        this.odometer = 0;
        Settings.setOdometer(this.odometer);
    }

    /**
     * Accumulate odometer distance
     */
    private void accumulateOdometer(Location location) {
        if ((odometerReference != null) &&
            !(location.getAccuracy() > Settings.MAXIMUM_LOCATION_ACCURACY)) {
            float distance = location.distanceTo(odometerReference);
            this.odometer += distance;
            Settings.setOdometer(this.odometer);
            TSLog.logVerbose(StringDecryptor.decrypt("") + odometer);
        }
    }

    /**
     * Relaunch the app with a motion-change event when configured.
     */
    private void sendMotionChangeEvent(Location location) {
        // Relaunches the app with the motion-change location only when forceReloadOnMotionChange
        // is set and the app has no running task.
        if (!isAppInForeground() && Settings.getForceReloadOnMotionChange()) {
            Bundle event = new Bundle();
            event.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            event.putBoolean(StringDecryptor.decrypt(""), true);
            event.putBoolean(StringDecryptor.decrypt(""), true);
            event.putBoolean(StringDecryptor.decrypt(""), Settings.getIsMoving());
            event.putString(StringDecryptor.decrypt(""), locationToJson(location, lastActivity).toString());
            launchActivityWithEvent(FORCE_RELOAD_MOTION_CHANGE, event);
        }
    }

    /**
     * Maps DetectedActivity type codes to names; any other code, such as a new type, gets the
     * fallback name.
     */
    public static String getActivityName(int detected_activity_type) {
        switch(detected_activity_type) {
            case DetectedActivity.IN_VEHICLE:   return StringDecryptor.decrypt("");
            case DetectedActivity.ON_BICYCLE:   return StringDecryptor.decrypt("");
            case DetectedActivity.ON_FOOT:      return StringDecryptor.decrypt("");
            case DetectedActivity.STILL:        return StringDecryptor.decrypt("");
            case DetectedActivity.UNKNOWN:      return StringDecryptor.decrypt("");
            case DetectedActivity.TILTING:      return StringDecryptor.decrypt("");
            case DetectedActivity.WALKING:      return StringDecryptor.decrypt("");
            case DetectedActivity.RUNNING:      return StringDecryptor.decrypt("");
        }
        return StringDecryptor.decrypt("");
    }

    private void removeGeofence(String identifier) {
        TSGeofence.remove(identifier);
    }

    private void destroyAllGeofences() {
        TSGeofence.destroyAll();
    }
    /**
     * Persist a location in SQLite
     */
    private boolean persistLocation(Location location) {
        if (Settings.getMaxDaysToPersist() == 0) {
            return false;
        }
        if (this.database.insert(locationToJson(location, lastActivity), Settings.getMaxRecordsToPersist())) {
            if ((getStoredUrl() != null) && Settings.getAutoSync() && httpService.isNetworkAvailable()) {
                httpService.startSync();
            }
            return true;
        }

        Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt("") + location);
        return false;
    }

    /**
     * @return true when one of this app's tasks is running
     */
    private Boolean isAppInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(StringDecryptor.decrypt(""));
        List<ActivityManager.RunningTaskInfo> tasks = null;

        try {
            tasks   = manager.getRunningTasks(Integer.MAX_VALUE);
        } catch (SecurityException e) {
            TSLog.logError(StringDecryptor.decrypt(""));
            e.printStackTrace();
            // The SecurityException is logged and rethrown, so it reaches the caller of
            // isAppInForeground.
            throw e;
        }

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                TSLog.logDebug(StringDecryptor.decrypt(""));
                return true;
            }
        }
        TSLog.logDebug(StringDecryptor.decrypt(""));
        return false;
    }

    /**
     * Launch the app's launcher activity with the event bundle.
     */
    private void launchActivityWithEvent(int reason, Bundle event) {
        // Ignore boot relaunches unless forceReloadOnBoot is configured.
        String action = getIntentAction();
        if (action.equalsIgnoreCase(StringDecryptor.decrypt("")) && !Settings.getForceReloadOnBoot()) {
            return;
        }
        isRelaunching = true;
        TSLog.logVerbose(StringDecryptor.decrypt(""));

        // Relies on the package having a launch intent; getLaunchIntentForPackage returns null
        // when it has none.
        Intent launch   = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());

        event.putBoolean(StringDecryptor.decrypt(""), true);
        event.putInt(StringDecryptor.decrypt(""), reason);

        launch.putExtras(event);

        launch.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launch.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);      

        startActivity(launch);
    }

    /**
     * Registers activity updates at the configured interval with the pending intent made in
     * onConnected; registering again with the same intent updates the interval.
     */
    private void startActivityRecognition() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            long interval = Settings.getActivityRecognitionInterval();
            TSLog.logVerbose(StringDecryptor.decrypt("") + interval);
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, interval, activityRecognitionIntent);
        } else {
            TSLog.logError(StringDecryptor.decrypt(""));
        }
    }
    private void stopActivityRecognition() {
        if ((googleApiClient != null) && googleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityRecognitionIntent);
        }
    }
    /**
     * Use last-location to get current position, nothing else!
     */
    private void requestLastLocation() {
        Location location = null;

        if (lastLocation != null) {
            location = lastLocation;
        } else {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        if (location != null) {
            TSLog.logVerbose(StringDecryptor.decrypt(""));

            Bundle extras = location.getExtras();
            if (extras == null) { extras = new Bundle(); }

            extras.putString(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            location.setExtras(extras);
            List<Location> list = new ArrayList<Location>();
            list.add(location);
            this.onEventBackgroundThread(LocationResult.create(list));
            return;
        }
        TSLog.logWarning(StringDecryptor.decrypt(""));
    }

    /**
     * Request a single location through a LocationCollector.
     */
    private void requestSingleLocation() {
        if (this.isLocationEnabled() && (this.googleApiClient != null) && this.googleApiClient.isConnected()) {
            LocationCollector collector = LocationCollector.createSingle(this, googleApiClient);
            pendingLocations.put(collector.requestId, collector);
        }
    }

    /**
     * Same as requestSingleLocation but with caller options, used for current-position requests
     * and unchanged-state refreshes.
     */
    private void requestLocation(JSONObject params) {
        if (this.isLocationEnabled() && (this.googleApiClient != null) && this.googleApiClient.isConnected()) {
            LocationCollector collector = LocationCollector.createWithOptions(this, googleApiClient, params);
            pendingLocations.put(collector.requestId, collector);
        }
    }

    /**
     * Prepares continuous updates when enabled, valid and not already running; the request is
     * built from Settings and a task is posted on the handler 500 ms later.
     */
    private void startLocationUpdates() {
        if (!this.enabled) { return; }
        if (locationUpdateIntent != null) { return; }
        if (!Settings.isValid()) { return; }

        if ((googleApiClient != null) && googleApiClient.isConnected()) {

            if (!isLocationEnabled() && isAppInForeground()) {
                onLocationError(LOCATION_ERROR_DENIED);
            }

            TSLog.logTagged(StringDecryptor.decrypt(""));
            if (locationUpdateIntent != null) {
                stopLocationUpdates();
            }
            Intent locationIntent   = new Intent(this, LocationService.class);
            locationIntent.setAction(StringDecryptor.decrypt(""));
            // Request code 1 keeps this pending intent separate from the stop-timeout and
            // heartbeat intents, which use code 0.
            locationUpdateIntent   = PendingIntent.getService(this, 1, locationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            locationRequest   = LocationRequest.create();
            locationRequest.setPriority(Settings.getDesiredAccuracy());
            locationRequest.setInterval(Settings.getLocationUpdateInterval());
            locationRequest.setFastestInterval(Settings.getFastestLocationUpdateInterval());
            locationRequest.setSmallestDisplacement(Settings.getDistanceFilter());
            locationRequest.setMaxWaitTime(Settings.getDeferTime());

            // Begin requesting locations
            handler.postDelayed(new LocationUpdateTask(this), 500);
        }
    }

    /**
     * Re-register location updates with the current locationRequest.
     */
    private void updateLocationRequest() {
        // Only re-set if we're already requesting locations.
        if ((locationRequest != null) && (locationUpdateIntent != null)) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdateIntent);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdateIntent);
            return;
        }
        TSLog.logWarning(StringDecryptor.decrypt(""));
    }
    /**
     * Removes pending location-updates intents
     */
    private void stopLocationUpdates () {
        TSLog.logTagged(StringDecryptor.decrypt(""));
        if (googleApiClient == null || !googleApiClient.isConnected() ) {
            Log.i(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            return;
        }
        if (locationUpdateIntent == null) {
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdateIntent);
        locationUpdateIntent = null;
        locationRequest = null;
    }

    /**
     * Lazy initializer, ToneGenerator
     */
    final ToneGenerator getToneGenerator() {
        if (this.toneGenerator == null) {
            this.toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        return this.toneGenerator;
    }

    /**
     * In debug mode, play the tone for the given name on the main thread.
     * @param name tone name
     */
    private void playDebugSound(String name) {
        if (this.debugMode) {
            mainHandler.post(new ToneTask(this, name));
        }
    }

    @Override
    public void onDestroy() {
        TSLog.logWithSuffix(StringDecryptor.decrypt(""));
        destroyed   = true;
        if (this.delayHandler != null) {
            this.delayHandler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Tears down in order: bus registration, database and tone generator, pending collectors,
     * alarms, then Play Services registrations before disconnecting, since those calls need a
     * connected client.
     */
    private void releaseResources() {
        instance = null;
        EventBus eventBus = EventBus.getDefault();
        // Unregister from receiving events.
        synchronized(eventBus) {
            eventBus.unregister(this);
        }
        if (database != null) {
            database.close();
        }
        if (toneGenerator != null) {
            try {
                toneGenerator.release();
            } catch (RuntimeException e) {
                TSLog.logVerbose(StringDecryptor.decrypt(""));
            }
        }
        // Destroy all lingering location collectors.
        Iterator it = pendingLocations.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            LocationCollector collector = (LocationCollector) pairs.getValue();
            collector.finish();
        }
        cancelStopTimeout();
        cancelHeartbeat();
        if ((googleApiClient != null) && googleApiClient.isConnected()) {
            stopActivityRecognition();
            stopLocationUpdates();
            TSGeofence.stopMonitoring();
            googleApiClient.disconnect();
        }
    }

    /**
     * Serialises a location and its extras into the record JSON: coordinates, activity, odometer,
     * geofence data, merged extras, an event name and a uuid, plus a formatted timestamp.
     */
    public static JSONObject locationToJson(Location l, DetectedActivity activity) {
        Bundle bundle   = l.getExtras();
        if (bundle == null) {
            bundle  = new Bundle();
        }
        JSONObject params   = new JSONObject();
        JSONObject coords   = new JSONObject();
        JSONObject activityJson = new JSONObject();

        try {
            String event        = null;
            if (bundle.containsKey(StringDecryptor.decrypt(""))) {
                params.put(StringDecryptor.decrypt(""), true);
            }
            coords.put(StringDecryptor.decrypt(""), l.getLatitude());
            coords.put(StringDecryptor.decrypt(""), l.getLongitude());
            coords.put(StringDecryptor.decrypt(""), l.getAccuracy());
            coords.put(StringDecryptor.decrypt(""), l.getSpeed());
            coords.put(StringDecryptor.decrypt(""), l.getBearing());
            coords.put(StringDecryptor.decrypt(""), l.getAltitude());

            if (activity != null) {
                activityJson.put(StringDecryptor.decrypt(""), getActivityName(activity.getType()));
                activityJson.put(StringDecryptor.decrypt(""), activity.getConfidence());
            } else {
                activityJson.put(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                // Without a detected activity a fallback name with confidence 100 is written.
                activityJson.put(StringDecryptor.decrypt(""), 100);
            }
            params.put(StringDecryptor.decrypt(""), activityJson);

            if (bundle.containsKey(StringDecryptor.decrypt(""))) {
                String provider = bundle.getString(StringDecryptor.decrypt(""));

                if ((provider != null) && provider.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
                    event       = StringDecryptor.decrypt("");
                }
            }
            // absolute odometer-reference
            if (bundle.containsKey(StringDecryptor.decrypt(""))) {
                params.put(StringDecryptor.decrypt(""), bundle.getFloat(StringDecryptor.decrypt("")));
            }
            if (bundle.containsKey(StringDecryptor.decrypt(""))) {
                JSONObject cl = new JSONObject();
                cl.put(StringDecryptor.decrypt(""), bundle.getBoolean(StringDecryptor.decrypt("")));
                cl.put(StringDecryptor.decrypt(""), bundle.getFloat(StringDecryptor.decrypt("")));
                params.put(StringDecryptor.decrypt(""), cl);
            }
            if (bundle.containsKey(StringDecryptor.decrypt(""))) {
                JSONObject geofenceJSON = new JSONObject();
                geofenceJSON.put(StringDecryptor.decrypt(""), bundle.getString(StringDecryptor.decrypt("")));
                geofenceJSON.put(StringDecryptor.decrypt(""), bundle.getString(StringDecryptor.decrypt("")));
                params.put(StringDecryptor.decrypt(""), geofenceJSON);
                // Later assignments to event win, so the geofence and final marker checks take
                // precedence over the provider-based event.
                event = StringDecryptor.decrypt("");
            }
            // Merge configured extras with any extras supplied with the location.
            JSONObject customExtras = null;
            if (bundle.containsKey(StringDecryptor.decrypt(""))) {
                JSONObject data = new JSONObject(bundle.getString(StringDecryptor.decrypt("")));        
                if (data.has(StringDecryptor.decrypt(""))) {
                    customExtras = data.getJSONObject(StringDecryptor.decrypt(""));
                }
            }
            JSONObject extras = new JSONObject();
            List<JSONObject> list = new ArrayList<JSONObject>();

            if (Settings.has(StringDecryptor.decrypt(""))) {
                list.add(Settings.getExtras());
            }
            if (customExtras != null) {
                list.add(customExtras);
            }
            // Configured extras are copied first and per-location extras second, so on a duplicate
            // key the per-location value overwrites the configured one.
            if (!list.isEmpty()) {
                for (JSONObject jsonObj : list) {
                    Iterator i = jsonObj.keys();
                    while (i.hasNext()) {
                        String key = (String) i.next();
                        extras.put(key, jsonObj.get(key));
                    }
                }
                params.put(StringDecryptor.decrypt(""), extras);
            }
            if (bundle.containsKey(StringDecryptor.decrypt(""))) {
                params.put(StringDecryptor.decrypt(""), true);
                event = StringDecryptor.decrypt("");
            }
            params.put(StringDecryptor.decrypt(""), event);
            params.put(StringDecryptor.decrypt(""), bundle.getBoolean(StringDecryptor.decrypt("")));
            // A location without a stored uuid gets a fresh random one each time it is serialised.
            params.put(StringDecryptor.decrypt(""), bundle.getString(StringDecryptor.decrypt(""), String.valueOf(UUID.randomUUID())));
            params.put(StringDecryptor.decrypt(""), coords);
            params.put(StringDecryptor.decrypt(""), Settings.formatDate(l.getTime()));

        } catch (JSONException e) {
            Log.e(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            e.printStackTrace();
        }
        return params;
    }
    /**
     * Wraps a geofence event as its location JSON plus the id and action of the first triggering
     * geofence; any transition other than enter or exit is reported as the third action.
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent event, DetectedActivity activity) {
        JSONObject params = new JSONObject();
        Location location = event.getTriggeringLocation();
        Geofence geofence = event.getTriggeringGeofences().get(0);
        int transition  = event.getGeofenceTransition();
        String action;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            action  = StringDecryptor.decrypt("");
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            action  = StringDecryptor.decrypt("");
        } else {
            action  = StringDecryptor.decrypt("");
        }
        try {
            params.put(StringDecryptor.decrypt(""), locationToJson(location, activity));
            params.put(StringDecryptor.decrypt(""), geofence.getRequestId());
            params.put(StringDecryptor.decrypt(""), action);
        } catch (JSONException e) {
            TSLog.logError(StringDecryptor.decrypt(""));
            e.printStackTrace();
        }
        return params;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
