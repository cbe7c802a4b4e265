// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.common.api;

/** A handle naming one of the service's APIs, handed to GoogleApiClient.Builder.addApi. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
