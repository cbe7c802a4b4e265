// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Geofence monitoring. Only the phone's service can detect transitions and send them to the
 * PendingIntent; here what is monitored is just kept (PendingIntent to request) and forgotten.
 */
public final class GeofencingApi {
    private final Map<PendingIntent, GeofencingRequest> monitored = new LinkedHashMap<PendingIntent, GeofencingRequest>();

    GeofencingApi() {
    }

    /**
     * Unlike Play services, this returns no PendingResult of the status.
     */
    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        monitored.put(pendingIntent, request);
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        monitored.remove(pendingIntent);
    }
}
