package com.dorbefen.locationmanager;

import com.google.android.gms.location.LocationServices;

/**
 * Requests fused location updates while the client is connected and tracking is enabled.
 */
class LocationUpdateTask implements Runnable {
    final BackgroundGeolocationService service;

    LocationUpdateTask(BackgroundGeolocationService theService) { service = theService; }

    @Override
    public void run() {
        if (service.googleApiClient.isConnected() && service.enabled) {
            LocationServices.FusedLocationApi.requestLocationUpdates(service.googleApiClient, service.locationRequest, service.locationUpdateIntent);

            return;
        }
    }
}
