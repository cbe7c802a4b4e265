// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

/**
 * What the app asks of location updates. Only the priority (which picks the provider), the
 * interval and the smallest displacement are handed on to LocationManager; the other values
 * are held as set.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private int priority;
    private long interval;
    private long fastestInterval;
    private float smallestDisplacement;
    private long maxWaitTime;
    private int numUpdates;
    private long expirationDuration;

    /**
     * Fields start at zero; Play services defaults to balanced priority and a one-hour interval.
     */
    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        this.maxWaitTime = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        this.expirationDuration = millis;
        return this;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    int getPriority() {
        return priority;
    }

    long getInterval() {
        return interval;
    }
}
