package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Tracking on and off, geofences-only tracking and the current position, as far as the host's
 * part: the service's start intent and the requests on the EventBus. The service itself stops at
 * its first hidden system-service name (loadSettings' AlarmManager), ahead of the licence check.
 */
public class TrackingTest extends AppHarness {

    /**
     * Takes the next started service and checks that it is the tracking service.
     */
    private Intent startedTrackingService() {
        Intent intent = nextStartedService();
        assertEquals(BackgroundGeolocationService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startStartsTheServiceAndStopTellsIt() {
        // start is answered later, so exec returns null for now.
        assertNull(exec("start", "[]"));
        assertTrue(startedTrackingService().hasExtra(""));
        assertTrue(Settings.getEnabled());
        // The adapter listens on the bus only while tracking is on.
        assertTrue(EventBus.getDefault().isRegistered(adapter()));

        // changePace reaches the service as one Bundle on the bus.
        assertNull(exec("changePace", "[true]"));
        assertEquals(1, posted(Bundle.class).size());

        // stop posts a second Bundle, unregisters the adapter and turns tracking off.
        assertEquals("S01 sOK", exec("stop", "[]"));
        assertEquals(2, posted(Bundle.class).size());
        assertFalse(EventBus.getDefault().isRegistered(adapter()));
        assertFalse(Settings.getEnabled());

        // Tracking is off: a position request starts the service again.
        exec("getCurrentPosition", "[{}]");
        startedTrackingService();
    }

    @Test
    public void aStartWhileAnotherIsPendingIsRefused() {
        exec("start", "[]");
        startedTrackingService();

        // The first start is still unanswered, so a second one is refused and starts no service.
        assertEquals("F09 s", exec("start", "[]"));
        assertNull(nextStartedService());
    }

    @Test
    public void startGeofencesStartsTheServiceInItsMode() {
        assertEquals("S01 sOK", exec("startGeofences", "[]"));

        // The mode travels as a string extra under a hidden key.
        assertEquals(BackgroundGeolocationService.ACTION_START_GEOFENCES, startedTrackingService().getStringExtra(""));
        assertTrue(Settings.getEnabled());
        assertTrue(EventBus.getDefault().isRegistered(adapter()));
    }

    @Test
    public void getCurrentPositionStartsTheServiceWithItsOptions() {
        assertNull(exec("getCurrentPosition", "[{\"\":5}]"));
        // The options travel unchanged, as a JSON string extra.
        assertEquals("{\"\":5}", startedTrackingService().getStringExtra(""));

        // Once tracking runs, the request goes to the service over the EventBus instead.
        exec("start", "[]");
        nextStartedService();
        exec("getCurrentPosition", "[{}]");
        assertNull(nextStartedService());
        assertEquals(1, posted(Bundle.class).size());
    }

    @Test
    public void getCurrentPositionAsksTheServiceThatRunsWithoutTracking() throws Exception {
        // The service runs, as after sync, while tracking is off.
        Field instance = BackgroundGeolocationService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, Robolectric.buildService(BackgroundGeolocationService.class).get());

        assertNull(exec("getCurrentPosition", "[{}]"));
        assertNull(nextStartedService());
        assertEquals(1, posted(Bundle.class).size());
    }

    @Test
    public void theOdometerIsTheStoredOneUntilReset() {
        // The odometer is read from Settings, so 12.5 stored there comes back as n12.5.
        assertEquals("S01 n0.0", exec("getOdometer", "[]"));
        // What the service's odometer stores as it accumulates distance.
        Settings.setOdometer(12.5f);
        assertEquals("S01 n12.5", exec("getOdometer", "[]"));

        assertEquals("S01 sOK", exec("resetOdometer", "[]"));
        assertEquals("S01 n0.0", exec("getOdometer", "[]"));
    }
}
