// Stand-in for Google Play services (a service on the phone which these machines lack).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The geofences the app asks the phone's service to watch. */
public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<Geofence>();
        private int initialTrigger;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        /**
         * This builds even with no geofence, whereas Play services throws
         * IllegalArgumentException.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<Geofence>(geofences), initialTrigger);
        }
    }

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }
}
