/*
 * Handles geofence intents from Location Services on IntentService's worker thread. Error events
 * are logged and dropped. Otherwise the triggering location gets a tag and, when available,
 * battery level and charging state in its extras, and enter, exit or dwell events go to the
 * default EventBus.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

public class GeofenceService extends IntentService {
    private final static String logTag = StringDecoder.decrypt("");

    public GeofenceService() {
        super(StringDecoder.decrypt(""));
    }
    /**
    * Handles incoming intents.
    * @param intent sent by Location Services.
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt("") + event);

        // Test for error
        if (event.hasError()) {
            Log.e(StringDecoder.decrypt(""), StringDecoder.decrypt("") + event.getErrorCode());
            // Returning here skips the battery lookup and posts nothing for a failed event.
            return;
        }

        Location location = event.getTriggeringLocation();
        Bundle extras = location.getExtras();
        // Location.getExtras can return null, so a new Bundle is made; setExtras below attaches
        // it.
        if (extras == null) { extras = new Bundle(); }
        extras.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));


        // With a null receiver, registerReceiver registers nothing and returns the current sticky
        // broadcast matching the filter, or null, which skips the battery extras.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(StringDecoder.decrypt("")));
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(StringDecoder.decrypt(""), -1);
            int scale = batteryStatus.getIntExtra(StringDecoder.decrypt(""), -1);

            // The float cast avoids integer division: level 45 and scale 100 give 0.45, not 0.
            float batteryLevel = level / (float) scale;
            extras.putFloat(StringDecoder.decrypt(""), batteryLevel);

            int status = batteryStatus.getIntExtra(StringDecoder.decrypt(""), -1);
            // A full status counts as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(StringDecoder.decrypt(""), isCharging);
        }
        location.setExtras(extras);

        int geofenceTransition = event.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
            geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ||
            geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {

            EventBus.getDefault().post(event);
        }
    }
}
