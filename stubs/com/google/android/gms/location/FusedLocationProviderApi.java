// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

/**
 * Location updates, handed on to Android's own LocationManager (taken from the client's Context).
 * Updates reach the PendingIntent as LocationManager sends them: the Location is the intent's
 * LocationManager.KEY_LOCATION_CHANGED extra, which LocationResult reads.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationManager manager = locationManager(client);
        // Play services fuses GPS, Wi-Fi and cell data into one stream; this stub uses a single
        // provider, with GPS only for high accuracy.
        String provider = provider(manager, request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (provider == null) {
            return; // no provider on this device: no updates will come
        }
        manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), callbackIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        locationManager(client).removeUpdates(callbackIntent);
    }

    /** The newest last-known location of the GPS and network providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        List<String> providers = manager.getAllProviders();
        Location last = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!providers.contains(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** GPS for high accuracy, else network; whichever of the two the manager has. */
    private static String provider(LocationManager manager, boolean highAccuracy) {
        String preferred = highAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = highAccuracy ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        List<String> providers = manager.getAllProviders();
        if (providers.contains(preferred)) {
            return preferred;
        }
        if (providers.contains(other)) {
            return other;
        }
        return null;
    }
}
