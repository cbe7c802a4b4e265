/*
 * Gathers a batch of fused-provider fixes for one request and picks the one with the smallest
 * accuracy radius. A collector built with a Service and GoogleApiClient registers a high-accuracy
 * request in requestUpdates. That request delivers through a PendingIntent aimed at
 * LocationService, and the same call arms a main-thread timeout. Each incoming fix goes through
 * addLocation, which can end collection early once a fix is accurate enough, and isComplete
 * compares the list size with requiredCount. finish cancels the timeout and unregisters the
 * PendingIntent, and getBestLocation yields the chosen fix.
 */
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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a desired number of locations.
 * The most accurate location is chosen as the best location for the collection
 */
public class LocationCollector {
    public static final int MODE_SINGLE         = 1;
    public static final int MODE_CONTINUOUS     = 2;
    private static final Integer DEFAULT_UPDATES = 3;
    public static final Float DEFAULT_ACCURACY   = 10.0f;
    /**
     * Shared by all instances; assignId pre-increments it, so the first collector gets requestId
     * 1, the second 2, and so on.
     */
    private static int instanceCounter = 0;
    // The minimum number of updates required for this location.
    public int requiredCount = DEFAULT_UPDATES;
    /**
     * Null unless the request options supply it; addLocation then falls back to the stationary
     * radius from Settings.
     */
    private Integer accuracyThreshold;
    /**
     * Zero until a constructor or requestUpdates sets MODE_SINGLE or MODE_CONTINUOUS.
     */
    public int mode = 0;
    private PendingIntent pendingIntent;
    private GoogleApiClient apiClient;
    private Service service;
    /**
     * Seconds; multiplied by 1000 for both the request expiration and the timeout task delay.
     */
    private int timeout;
    private Runnable timeoutTask;
    private Handler handler;
    // Post event to EventBus when this collector completes?
    public Boolean postEvent = false;
    /**
     * Raw list of Location objects in arrival order; getBestLocation casts each element back.
     */
    private ArrayList locations = new ArrayList();
    public int requestId = 0;
    public JSONObject options;

    /**
     * Create a Location collector for requesting locations via Google Play Services.
     * @param service
     * @param apiClient
     */

    public LocationCollector(Service service, GoogleApiClient apiClient) {
        assignId();

        // The timeout task always runs on the main thread, whichever thread built the collector.
        handler = new Handler(Looper.getMainLooper());
        this.apiClient = apiClient;
        this.service = service;
        this.requiredCount = DEFAULT_UPDATES;
    }

    /**
     * Creates a location collector for continuous tracking mode.
     * @param location
     */
    public LocationCollector(Location location) {
        assignId();
        // With a zero count isComplete is true from the start, since any list size is at least 0.
        this.requiredCount = 0;
        this.mode = MODE_CONTINUOUS;

        // Sets no service, client or handler; this constructor only records requestId in the fix's
        // extras, and only when extras exist.
        Bundle extras = location.getExtras();

        if (extras != null) {
            extras.putInt(StringDecoder.decode(""), this.requestId);
        }

    }

    /**
     * Create a Collector to request a Single location.
     * @param service
     * @param apiClient
     * @return LocationCollector
     */
    public static LocationCollector createSingle(Service service, GoogleApiClient apiClient) {
        LocationCollector collector = new LocationCollector(service, apiClient);
        // Starts requesting at once with no options, so the default of three updates and the
        // Settings timeout apply.
        collector.requestUpdates(MODE_SINGLE, null);
        return collector;
    }

    /**
     * Create a Collector with JSON options.
     * @param service
     * @param apiClient
     * @param params
     * @return LocationCollector
     */
    public static LocationCollector createWithOptions(Service service, GoogleApiClient apiClient, JSONObject params) {
        LocationCollector collector = new LocationCollector(service, apiClient);
        // requestUpdates parses params before building the request, so any count or timeout given
        // there replaces the defaults.
        collector.requestUpdates(MODE_CONTINUOUS, params);
        return collector;
    }

    private void assignId() {
        requestId = ++instanceCounter;
    }

    /**
     * Create the Timeout Task
     * @return Runnable
     */
    private Runnable createTimeoutTask() {
        return new CollectorTimeout(this);
    }

    /**
     * From the list of collected locations, find the most accurate and return it.
     * @return Location
     */
    public Location getBestLocation() {
        // Keeps the fix with the strictly smallest accuracy radius, so on a tie the earlier one
        // wins: radii 15, 8, 8 yield the second fix. Returns null when no fix has been added.
        Location bestLocation = null;
        Iterator iterator = locations.iterator();

        while(iterator.hasNext()) {
            Location location = (Location) iterator.next();
            if (bestLocation == null) {
                bestLocation = location;
            } else if (location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }

        if (bestLocation != null) {
            Bundle bundle = bestLocation.getExtras();
            // A fix can arrive without extras; a fresh Bundle is attached so the edits below
            // always have a target.
            if (bundle == null) {
                bundle = new Bundle();
                bestLocation.setExtras(bundle);
            }
            bundle.remove(StringDecoder.decode(""));
            if (options != null) {
                try {
                    if (options.has(StringDecoder.decode(""))) {
                        bundle.putBoolean(StringDecoder.decode(""), options.getBoolean(StringDecoder.decode("")));
                    }
                } catch (JSONException e) {
                    // A JSON read error only prints a stack trace; the location is still returned.
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    /**
     * Request location updates
     * @param mode
     * @param params
     */
    public void requestUpdates(int mode, @Nullable JSONObject params) {
        this.options = params;
        this.mode = mode;
        long interval = 0;
        long smallestDisplacement = 0;
        // The Settings value is only the default; params may override it below.
        timeout = Settings.getLocationTimeout();

        // A missing key leaves the earlier value; a key of the wrong type throws, which skips the
        // keys after it.
        if (params != null) {
            try {
                if (params.has(StringDecoder.decode(""))) {
                    requiredCount = params.getInt(StringDecoder.decode(""));
                }
                if (params.has(StringDecoder.decode(""))) {
                    timeout = params.getInt(StringDecoder.decode(""));
                }
                if (params.has(StringDecoder.decode(""))) {
                    accuracyThreshold = params.getInt(StringDecoder.decode(""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Interval and fastest interval are both 0, so fixes arrive as soon as the provider has
        // them; the request expires after timeout seconds, e.g. 30 becomes 30000 ms.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(requiredCount)
                .setExpirationDuration(timeout * 1000)
                .setInterval(interval)
                .setFastestInterval(interval)
                .setSmallestDisplacement(smallestDisplacement);

        Intent intent = new Intent(service, LocationService.class);
        // Action and request code both carry requestId, so two collectors get distinct
        // PendingIntents; FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        intent.setAction(StringDecoder.decode("") + Integer.toString(requestId));
        pendingIntent = PendingIntent.getService(service, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, pendingIntent);

        // A new task is made per request; finish removes the one stored here.
        timeoutTask = createTimeoutTask();

        // Uses the same millisecond count as the request expiration, so the CollectorTimeout fires
        // when the request would lapse unless finish ran first.
        handler.postDelayed(timeoutTask, timeout * 1000);
    }

    /**
     * Add location to collector
     * @param location
     */
    public void addLocation(Location location) {
        locations.add(location);
        // If location accuracy <= collector.accuracyThreshold, we're done
        if (accuracyThreshold != null) {
            // A fix within the threshold ends the batch early by dropping requiredCount to 0; with
            // threshold 10, radii of 9.5 or 10 qualify but 12 does not.
            if (location.getAccuracy() <= accuracyThreshold) {
                requiredCount = 0;
            }
        } else {
            if (location.getAccuracy() <= Settings.getStationaryRadius()) {
                requiredCount = 0;
            }
        }
        Bundle bundle = location.getExtras();
        if (options != null) {
            // The options travel inside the fix's extras as a JSON string.
            bundle.putString(StringDecoder.decode(""), options.toString());
        }
        // The flag is added only while more fixes are still needed, so the fix that completes the
        // batch gets none.
        if (!isComplete()) {
            bundle.putBoolean(StringDecoder.decode(""), true);
        }
    }

    /**
     * Finish collector
     */
    public void finish() {
        if (postEvent) {
            // Posting comes before cleanup, while the collector still holds its locations and
            // options.
            EventBus.getDefault().post(this);
        }
        // Kill the timeoutTask
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        // Stop the requestLocationUpdates
        if (pendingIntent != null) {
            // Unregisters the PendingIntent from the fused provider, stopping deliveries to
            // LocationService for this request.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
        }
    }

    /**
     * Has the desired number of updates been satisfied?
     * @return boolean
     */
    public boolean isComplete() {
        // With requiredCount 3 this is false after two fixes and true after the third; 0 makes it
        // true even for an empty list.
        return (locations.size() >= requiredCount);
    }

}
