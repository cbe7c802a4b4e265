// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Locations delivered to the app. In an intent the result is the Location in the
 * LocationManager.KEY_LOCATION_CHANGED extra, as Android's LocationManager sends it.
 */
public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<Location>(locations));
    }

    public static boolean hasResult(Intent intent) {
        return location(intent) != null;
    }

    /** The result carried by the intent, or null if it carries none. */
    public static LocationResult extractResult(Intent intent) {
        // This always holds one location, whereas Play services may batch several into one result.
        Location location = location(intent);
        if (location == null) {
            return null;
        }
        List<Location> list = new ArrayList<Location>();
        list.add(location);
        return new LocationResult(list);
    }

    /** The newest location, or null if there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }

    @SuppressWarnings("deprecation")
    private static Location location(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object extra = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return (extra instanceof Location) ? (Location) extra : null;
    }
}
