// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity updates. Only the phone's service can recognise activities and send results to the
 * PendingIntent; here the requests are just kept (PendingIntent to interval) and forgotten.
 */
public final class ActivityRecognitionApi {
    private final Map<PendingIntent, Long> requests = new LinkedHashMap<PendingIntent, Long>();

    ActivityRecognitionApi() {
    }

    /**
     * Returns nothing, whereas the library returns a PendingResult.
     */
    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        requests.put(callbackIntent, detectionIntervalMillis);
    }

    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
    }
}
