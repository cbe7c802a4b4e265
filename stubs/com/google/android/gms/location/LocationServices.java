// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry point to the fused location and geofencing APIs. */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
