/*
 * Routes intents by action name. Location-result intents have battery state, an optional number
 * taken from the action and a fresh identifier written into each location's extras, and then the
 * LocationResult is posted to the default EventBus. Motion and provider intents are posted
 * unchanged as Intent objects, so subscribers tell the kinds apart by the posted type. Battery
 * state is read once per batch.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class LocationService extends IntentService {
    private static final String serviceTag = StringDecryptor.decrypt("");
    private static final float distanceThreshold = 1000.0f;

    public static final String ACTION_LOCATION          = StringDecryptor.decrypt("");
    public static final String ACTION_PROVIDER_CHANGED  = StringDecryptor.decrypt("");
    public static final String ACTION_MOTION_CHANGED    = StringDecryptor.decrypt("");

    public LocationService() { super(StringDecryptor.decrypt("")); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        TSLog.logTagged(StringDecryptor.decrypt("") + action);

        // The location branch matches by case-insensitive substring, so actions with a suffix
        // after the separator still reach it. The other two branches need an exact
        // case-insensitive match. Any other action is only logged.
        if (action.toLowerCase().contains(StringDecryptor.decrypt(""))) {
            handleLocationResult(intent);
        } else if (action.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            forwardMotionIntent(intent);
        } else if (action.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
            forwardProviderIntent(intent);
        }
    }

    private void handleLocationResult(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            // Optional number encoded in the action after the separator
            Integer distance = null;
            String action = intent.getAction();
            if (action != null) {
                // The second piece after splitting is parsed as the number. For example, the
                // separator followed by "50" gives distance 50. A piece that is not numeric throws
                // NumberFormatException.
                String [] split = action.split(StringDecryptor.decrypt(""));
                if (split.length > 1) {
                    distance = Integer.valueOf(split[1]);
                }
            }
            // These defaults stay in place when no battery broadcast or level extra is found, so
            // consumers see -1 and false.
            float batteryLevel = -1.0f;
            boolean isCharging = false;
            // Passing a null receiver returns the current sticky battery broadcast without
            // registering anything.
            Intent batteryStatus  = registerReceiver(null, new IntentFilter(StringDecryptor.decrypt("")));
            if (batteryStatus != null && batteryStatus.hasExtra(StringDecryptor.decrypt(""))) {
                int level = batteryStatus.getIntExtra(StringDecryptor.decrypt(""), -1);
                int scale = batteryStatus.getIntExtra(StringDecryptor.decrypt(""), -1);
                // Level divided by scale gives a fraction, for example 45/100 = 0.45. If the scale
                // extra is missing, the -1 default makes the result negative.
                batteryLevel = (float)level / (float)scale;
                int status = batteryStatus.getIntExtra(StringDecryptor.decrypt(""), -1);
                // A full battery counts as charging as well.
                isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
            }
            TSLog.logWithSuffix(StringDecryptor.decrypt(""));

            LocationResult result = LocationResult.extractResult(intent);
            for (Location location : result.getLocations()) {
                // Existing extras are reused so keys already on the location are kept. A new
                // Bundle is created only when there are none.
                Bundle bundle = location.getExtras();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                // The distance key is written only when the action carried a number.
                if (distance != null) {
                    bundle.putInt(StringDecryptor.decrypt(""), distance);
                }
                bundle.putFloat(StringDecryptor.decrypt(""), batteryLevel);
                bundle.putBoolean(StringDecryptor.decrypt(""), isCharging);
                // Each location gets its own random identifier, even within the same batch.
                bundle.putString(StringDecryptor.decrypt(""), UUID.randomUUID().toString());
                // Setting the extras back is needed because the bundle may be newly created.
                location.setExtras(bundle);
                TSLog.logPrefixed(location.toString());
            }
            // One post per batch, carrying the same Location objects that now hold the added
            // extras.
            EventBus.getDefault().post(result);
        }
    }

    private void forwardProviderIntent(Intent intent) { EventBus.getDefault().post(intent); }

    private void forwardMotionIntent(Intent intent) { EventBus.getDefault().post(intent); }
}
