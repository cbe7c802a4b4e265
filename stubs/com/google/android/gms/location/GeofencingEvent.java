// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition as the phone's service would send it. In an intent it travels as plain
 * extras: EXTRA_TRANSITION (int), EXTRA_REQUEST_IDS (ArrayList of String, the triggering
 * geofences' request ids) and EXTRA_TRIGGERING_LOCATION (Location); putInto writes them.
 * An intent with an EXTRA_ERROR_CODE (int) extra carries an error instead.
 */
public final class GeofencingEvent {
    /**
     * These extra names are this stub's own; Play services sends its events under other keys, so
     * its intents would not be read here.
     */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.GeofencingEvent.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.GeofencingEvent.REQUEST_IDS";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.GeofencingEvent.TRIGGERING_LOCATION";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.GeofencingEvent.ERROR_CODE";

    private final boolean error;
    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(boolean error, int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.error = error;
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /**
     * Reads the event from the intent's extras; absent values read as -1 (error code, transition),
     * an empty list and null. The triggering geofences carry only their request ids.
     */
    @SuppressWarnings("deprecation")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<Geofence>();
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        Object location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(
                intent.hasExtra(EXTRA_ERROR_CODE),
                intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences,
                (location instanceof Location) ? (Location) location : null);
    }

    /** Writes a transition into the intent as its extras (the phone's service side). */
    public static void putInto(Intent intent, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        ArrayList<String> requestIds = new ArrayList<String>();
        for (Geofence geofence : triggeringGeofences) {
            requestIds.add(geofence.getRequestId());
        }
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(EXTRA_REQUEST_IDS, requestIds);
        intent.putExtra(EXTRA_TRIGGERING_LOCATION, triggeringLocation);
    }

    public boolean hasError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
