/*
 * Keeps a static registry of circular geofences keyed by identifier, stores it as a JSON array in
 * SharedPreferences and registers it with Google Play services through one shared PendingIntent
 * that starts GeofenceService. init must run first, since it sets the API client, service and
 * preferences that the other static methods read; it then loads saved entries and starts
 * monitoring. add, remove and destroyAll rewrite the stored array, and re-registration replaces
 * the whole set only while the client is connected. JSON keys and log texts come from
 * StringDecoder, whose output depends on the calling method.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    public static PendingIntent pendingIntent;

    private static String preferencesName;
    /**
     * Maps identifier to TSGeofence, so an entry with an existing identifier replaces the earlier
     * one. The map is raw, so values are cast on read.
     */
    private static Map geofences                            = new HashMap();
    private static BackgroundGeolocationService service;
    private static SharedPreferences preferences;
    private static GoogleApiClient googleApiClient;
    private static String lastStatus;
    private static String identifierError;
    private static String latitudeError;
    private static String longitudeError;
    private static String radiusError;
    private static String transitionError;
    /**
     * Messages from the last add(JSONArray) call, cleared when it starts and joined by getErrors.
     */
    private static ArrayList errors                         = new ArrayList();

    public static void init(BackgroundGeolocationService service, GoogleApiClient googleApiClient) {
        TSGeofence.googleApiClient  = googleApiClient;
        TSGeofence.service          = service;
        // preferences must be set before loadGeofences reads it. startMonitoring registers only if
        // the client is already connected.
        preferences = service.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        loadGeofences();
        startMonitoring();
    }

    /**
     * Changes memory only. Callers save and start monitoring themselves, as add does.
     */
    public static TSGeofence create(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        TSGeofence tsGeofence = new TSGeofence(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        geofences.put(identifier, tsGeofence);

        TSLog.logVerbose(StringDecoder.decrypt("") + tsGeofence.identifier);
        return tsGeofence;
    }

    /**
     * Adds a single geofence.
     */
    public static TSGeofence add(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay)
    {
        TSGeofence tsGeofence = create(identifier, radius, latitude, longitude, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
        saveGeofences();
        startMonitoring();
        return tsGeofence;
    }

    /**
     * Adds an array of geofences.
     */
    public static boolean add(JSONArray params) {
        // Clears messages from earlier calls so getErrors reports only this one.
        errors.clear();

        int length  = params.length();
        // Snapshot taken before any create. On failure the field is pointed at this copy, dropping
        // entries created earlier in this call, so the batch is all-or-nothing in memory.
        Map previous = new HashMap(geofences);

        try {
            for (int i = 0; i < length; i++) {
                JSONObject params_i = params.getJSONObject(i);

                try {
                    // Missing transition flags default to false, and a missing loitering delay to
                    // 0.
                    boolean notifyOnEntry   = (params_i.has(StringDecoder.decrypt(""))) ? params_i.getBoolean(StringDecoder.decrypt("")) : false;
                    boolean notifyOnExit    = (params_i.has(StringDecoder.decrypt("")))  ? params_i.getBoolean(StringDecoder.decrypt("")) : false;
                    boolean notifyOnDwell   = (params_i.has(StringDecoder.decrypt(""))) ? params_i.getBoolean(StringDecoder.decrypt("")) : false;
                    int loiteringDelay      = (params_i.has(StringDecoder.decrypt("")))    ? params_i.getInt(StringDecoder.decrypt("")) : 0;

                    if (!params_i.has(StringDecoder.decrypt("")))    { errors.add(identifierError); }
                    if (!params_i.has(StringDecoder.decrypt("")))      { errors.add(latitudeError); }
                    if (!params_i.has(StringDecoder.decrypt("")))     { errors.add(longitudeError); }
                    if (!params_i.has(StringDecoder.decrypt("")))        { errors.add(radiusError); }
                    // At least one transition is required here; unlike loadGeofences, no default
                    // is applied.
                    if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                        errors.add(transitionError);
                    }
                    // Stops at the first invalid entry, so errors holds only that entry's messages
                    // and nothing is saved or registered.
                    if (!errors.isEmpty()) { geofences = previous; return false; }

                    create(params_i.getString(StringDecoder.decrypt("")), (float) params_i.getDouble(StringDecoder.decrypt("")), params_i.getDouble(StringDecoder.decrypt("")), params_i.getDouble(StringDecoder.decrypt("")), notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);

                } catch (IllegalArgumentException e) {
                    TSLog.logError(StringDecoder.decrypt(""));
                    e.printStackTrace();
                    geofences = previous;
                    return false;
                }
            }
            // Saved and registered once, after every entry has succeeded.
            saveGeofences();
            startMonitoring();

        } catch (JSONException e) {
            TSLog.logError(StringDecoder.decrypt(""));
            e.printStackTrace();
            geofences = previous;
            return false;
        }

        return true;
    }

    /**
     * Removes a single geofence.
     */
    public static boolean remove(String identifier) {

        // For an unknown identifier, returns false without touching storage or monitoring.
        if (!geofences.containsKey(identifier)) {
            return false;
        }
        TSLog.logVerbose(StringDecoder.decrypt("") + identifier);

        geofences.remove(identifier);
        saveGeofences();
        // Re-registers the remaining set. If none remain, startMonitoring only removes the old
        // registration.
        if (googleApiClient.isConnected()) {
            startMonitoring();
        }
        return true;
    }

    /**
     * Removes all geofences.
     */
    public static void destroyAll() {
        // Null preferences means init has not run, so there is nothing stored to clear.
        if (preferences == null) {
            return;
        }
        stopMonitoring();
        geofences = new HashMap();
        saveGeofences();
        TSLog.logVerbose(StringDecoder.decrypt(""));
    }

    /**
     * Converts an array of geofences to a JSONArray to store in persistent storage.
     */
    private static void saveGeofences()
    {
        if (preferences == null) { return; } // Not initialized yet.

        JSONArray data = new JSONArray();
        // Writes every geofence, in HashMap iteration order, into one JSON array under a single
        // key, replacing the previous value.
        Iterator it = geofences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            TSGeofence geofence = (TSGeofence)pairs.getValue();
            data.put(geofence.asJson());
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(StringDecoder.decrypt(""), data.toString());
        // apply writes asynchronously; the in-memory map is already current.
        editor.apply();
        TSLog.logVerbose(StringDecoder.decrypt(""));
    }

    /**
     * Loads persisted geofences from storage.
     */
    private static void loadGeofences()
    {
        // The default is used when nothing has been stored yet.
        String geofencesString  = preferences.getString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));

        try {
            JSONArray data  = new JSONArray(geofencesString);

            TSLog.logVerbose(StringDecoder.decrypt("") + data.length() + StringDecoder.decrypt(""));
            for (int i=0;i<data.length();i++) {
                JSONObject params   = data.getJSONObject(i);
                boolean notifyOnEntry   = false;
                boolean notifyOnExit    = false;
                boolean notifyOnDwell   = false;
                int loiteringDelay      = 0;

                if (params.has(StringDecoder.decrypt("")))    { notifyOnEntry = params.getBoolean(StringDecoder.decrypt("")); }
                if (params.has(StringDecoder.decrypt("")))     { notifyOnExit  = params.getBoolean(StringDecoder.decrypt("")); }
                if (params.has(StringDecoder.decrypt("")))    { notifyOnDwell = params.getBoolean(StringDecoder.decrypt("")); }
                if (params.has(StringDecoder.decrypt("")))   { loiteringDelay = params.getInt(StringDecoder.decrypt("")); }
                if (!notifyOnEntry && !notifyOnExit && !notifyOnDwell) {
                    notifyOnEntry = true;  // Default to entry when no transition is set.
                }
                try {
                    TSGeofence tsGeofence = create(params.getString(StringDecoder.decrypt("")), (float) params.getDouble(StringDecoder.decrypt("")), params.getDouble(StringDecoder.decrypt("")), params.getDouble(StringDecoder.decrypt("")), notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
                    geofences.put(tsGeofence.identifier, tsGeofence);

                } catch (IllegalArgumentException e) {
                    Log.w(preferencesName, StringDecoder.decrypt(""));
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.w(preferencesName, StringDecoder.decrypt(""));
            e.printStackTrace();
        }
    }

    public String identifier;
    public double latitude;
    public double longitude;
    public float radius;
    public int transitionTypes;
    public int loiteringDelay;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int transitionFlags;

    private Geofence builtGeofence;

    public TSGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay)
    {
        this.identifier = identifier;
        this.radius     = radius;
        this.latitude   = latitude;
        this.longitude  = longitude;
        this.notifyOnEntry  = notifyOnEntry;
        this.notifyOnExit   = notifyOnExit;
        this.notifyOnDwell  = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;

        // The OR of Play services transition flags. Example: entry plus dwell gives ENTER | DWELL
        // = 1 | 4 = 5.
        transitionTypes     = 0;

        if (this.notifyOnEntry) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (this.notifyOnExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (this.notifyOnDwell) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }

    public Geofence build()
    {
        // Built once and cached: later changes to the public fields don't reach the returned
        // Geofence, and startMonitoring reuses it on every re-registration.
        if (builtGeofence != null) {
            return builtGeofence;
        }
        builtGeofence = new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();
        return builtGeofence;
    }

    public PendingIntent getGeofencePendingIntent(BackgroundGeolocationService context)
    {
        // Shared static intent; it is null until startMonitoring has registered a set.
        return pendingIntent;
    }

    public JSONObject asJson()
    {
        JSONObject json    = new JSONObject();

        // A JSONException from put leaves a partly filled object, which is still returned and
        // saved.
        try {
            json.put(StringDecoder.decrypt(""), this.identifier);
            json.put(StringDecoder.decrypt(""), this.radius);
            json.put(StringDecoder.decrypt(""), this.latitude);
            json.put(StringDecoder.decrypt(""), this.longitude);
            json.put(StringDecoder.decrypt(""), this.notifyOnEntry);
            json.put(StringDecoder.decrypt(""), this.notifyOnExit);
            json.put(StringDecoder.decrypt(""), this.notifyOnDwell);
            json.put(StringDecoder.decrypt(""), this.loiteringDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Convenience method to gather any errors from the last failed {@link #add(JSONArray)} call.
     */
    public static String getErrors() {
        String result   = "";
        for (String error : (ArrayList<String>)errors) {
            // Every error, including the last, is followed by the decoded separator.
            result  = result + error + StringDecoder.decrypt("");
        }
        return result;
    }

    public static void stopMonitoring() {
        // Needs both the intent and a connected client. Removing by intent drops every geofence
        // registered with it.
        if (pendingIntent == null || !googleApiClient.isConnected()) {
            return;
        }
        TSLog.logVerbose(StringDecoder.decrypt(""));
        LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent);
    }
    /**
     * Starts monitoring the internal list.  Builds and registers the PendingIntent which starts
     * GeofenceService.
     */
    public static void startMonitoring() {
        if (!googleApiClient.isConnected()) {
            return;
        }
        // Removing first makes the new registration replace the whole set, so removed identifiers
        // disappear. With an empty map, the method stops after that removal.
        stopMonitoring();

        if (geofences.isEmpty()) {
            return;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Asks Play services to report an entry right away for any fence the device is already
        // inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        Iterator it = geofences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            TSGeofence geofence = (TSGeofence)pairs.getValue();
            builder.addGeofence(geofence.build());
        }
        GeofencingRequest geofencingRequest = builder.build();

        Intent intent = new Intent(service, GeofenceService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the service across
        // restarts and updates its extras.
        pendingIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequest, pendingIntent);
        TSLog.logVerbose(StringDecoder.decrypt("") + geofences.entrySet().toArray().length + StringDecoder.decrypt(""));
    }

    static {
        // Runs at class load, before init. Each value is decoded with the static initializer as
        // its caller.
        preferencesName = StringDecoder.decrypt("");
        identifierError = StringDecoder.decrypt("");
        latitudeError = StringDecoder.decrypt("");
        longitudeError = StringDecoder.decrypt("");
        radiusError = StringDecoder.decrypt("");
        transitionError = StringDecoder.decrypt("");
    }
}
