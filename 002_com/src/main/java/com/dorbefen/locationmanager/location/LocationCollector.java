package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationCollector {
    public int requestId     = 0;
    public int requiredCount = LocationCollector.DEFAULT_UPDATES;

    private int timeout;

    private Runnable timeoutTask;

    private Handler handler;
    private Service service;
    private PendingIntent pendingIntent;

    private ArrayList locations = new ArrayList();
    private GoogleApiClient apiClient;
    public JSONObject options;
    public int mode = 0;
    public Boolean postEvent = false;

    private static int instanceCounter = 0;

    private static final Integer DEFAULT_UPDATES = 3;
    public static final Float DEFAULT_ACCURACY   = 10.0f;

    public static final int MODE_SINGLE = 1;
    public static final int MODE_CONTINUOUS = 2;

    // Accuracy that completes the request early, taken from the options.
    private Integer accuracyThreshold;

    public static LocationCollector createSingle(Service service, GoogleApiClient apiClient) {
        LocationCollector instance = new LocationCollector(service, apiClient);
        instance.requestUpdates(MODE_SINGLE, null);
        return instance;
    }

    public static LocationCollector createWithOptions(Service service, GoogleApiClient apiClient, JSONObject options) {
        LocationCollector instance = new LocationCollector(service, apiClient);
        instance.requestUpdates(MODE_CONTINUOUS, options);
        return instance;
    }

    public LocationCollector(Service service, GoogleApiClient apiClient) {
        assignId();
        handler = new Handler(Looper.getMainLooper());
        this.apiClient = apiClient;
        this.service = service;
        requiredCount = DEFAULT_UPDATES;
    }

    // Wraps an existing location under a new request id.
    public LocationCollector(Location location) {
        assignId();
        requiredCount = 0;
        mode = MODE_CONTINUOUS;

        Bundle extras = location.getExtras();
        if (extras != null) {
            extras.putInt(StringDecoder.decode(""), requestId);
        }
    }

    private void assignId() {
        requestId = ++instanceCounter;
    }

    public void requestUpdates(int mode, @Nullable JSONObject options) {
        this.options = options;
        this.mode = mode;

        timeout = Settings.getLocationTimeout();

        // Options can override the required number of updates, the timeout and the accuracy.
        if (options != null) {
            try {
                if (options.has(StringDecoder.decode(""))) {
                    this.requiredCount = options.getInt(StringDecoder.decode(""));
                }
                if (options.has(StringDecoder.decode(""))) {
                    timeout = options.getInt(StringDecoder.decode(""));
                }
                if (options.has(StringDecoder.decode(""))) {
                    accuracyThreshold = options.getInt(StringDecoder.decode(""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Build the location request.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(requiredCount)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0f);

        Intent intent = new Intent(service, LocationService.class);
        // A unique Intent action per request.
        intent.setAction(StringDecoder.decode("") + Integer.toString(requestId));

        pendingIntent = PendingIntent.getService(service, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        LocationServices.FusedLocationApi.requestLocationUpdates(
                apiClient,
                locationRequest,
                pendingIntent
        );

        timeoutTask = createTimeoutTask();
        handler.postDelayed(timeoutTask, timeout * 1000);
    }

    private Runnable createTimeoutTask() {
        return new CollectorTimeout(this);
    }


    public void addLocation(Location location) {
        locations.add(location);
        if (accuracyThreshold != null) {
            if (location.getAccuracy() <= accuracyThreshold) {
                requiredCount = 0;
            }
        } else if (location.getAccuracy() <= Settings.getStationaryRadius()) {
            requiredCount = 0;
        }

        Bundle extras = location.getExtras();
        if (options != null) {
            extras.putString(StringDecoder.decode(""), options.toString());
        }

        // Marks locations that arrive before the request is complete.
        if (!isComplete()) {
            extras.putBoolean(StringDecoder.decode(""), true);
        }
    }

    public Location getBestLocation() {
        Location result = null;
        for (Object object : locations) {
            Location location = (Location) object;
            if (result == null) {
                result = location;
            }
            if (location.getAccuracy() < result.getAccuracy()) {
                result = location;
            }
        }
        if (result != null) {
            Bundle extras = result.getExtras();
            if (extras == null) {
                extras = new Bundle();
                result.setExtras(extras);
            }
            extras.remove(StringDecoder.decode(""));
            if (options != null) {
                try {
                    if (options.has(StringDecoder.decode(""))) {
                        extras.putBoolean(
                            StringDecoder.decode(""),
                            options.getBoolean(StringDecoder.decode(""))
                        );
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public void finish() {
        if (postEvent) {
            EventBus.getDefault().post(this);
        }

        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (pendingIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
        }

    }

    public boolean isComplete() {
        return locations.size() >= requiredCount;
    }

}
