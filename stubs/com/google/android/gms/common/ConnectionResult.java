// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.common;

/** The outcome of connecting to the phone's service. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
