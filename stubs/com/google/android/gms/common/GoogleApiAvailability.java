// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.common;

import android.content.Context;

/** Answers whether the service can be used; this stand-in is always there. */
public final class GoogleApiAvailability {
    /** Version of the stand-in; there is no real Play services version here. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whereas the library checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }
}
