package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;

/**
 * The geofence calls. A geofence's fields are read under hidden keys (""), so an add answers the
 * JSON error of its missing identifier; the other calls reach the service over the EventBus.
 */
public class GeofencesTest extends AppHarness {

    @Test
    public void geofenceCallsAnswerOrReachTheService() {
        // The add is refused before anything is posted, so no Bundle reaches the bus.
        String answer = exec("addGeofence", "[{\"latitude\":52.5,\"longitude\":13.4,\"radius\":100}]");
        assertTrue(answer, answer.startsWith("F09 s"));
        assertTrue(posted(Bundle.class).isEmpty());

        assertNull(exec("addGeofences", "[[{\"radius\":100}]]"));
        assertEquals("S01 []", exec("getGeofences", "[]"));
        assertEquals("S01 t", exec("removeGeofence", "[\"home\"]"));
        assertEquals("S01 t", exec("removeGeofences", "[]"));
        // Three of the four calls above each post one Bundle request.
        assertEquals(3, posted(Bundle.class).size());
    }
}
