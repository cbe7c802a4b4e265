/*
 * Feeds the app what the device would deliver, namely a simulated GPS fix, an activity-recognition
 * result and a geofence transition. Each one is run through its IntentService, and the harness's
 * recorder then checks what reached the EventBus. The same path is checked for inputs that must
 * post nothing. The file also drives a LocationCollector directly through its accuracy check and
 * its timeout. It also checks that FloatComparator sorts accuracies that lie less than a metre
 * apart.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.geofence.GeofenceService;
import com.dorbefen.locationmanager.location.LocationCollector;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * What the device hands the app: a location fix, an activity result and a geofence transition,
 * each through the app's IntentService onto the EventBus. The plug-in's listeners are registered
 * under hidden event names (""), so on() with a plain name registers none.
 */
public class EventsTest extends AppHarness {

    /**
     * Builds a current GPS fix in which only the accuracy varies; the empty extras Bundle lets the
     * asserts detect entries that the app adds.
     */
    private static Location fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setExtras(new Bundle());
        return location;
    }

    /**
     * Creates a real tracking service, connects a Play services client with the location API to
     * it, and builds a collector from the given options JSON.
     */
    private LocationCollector collector(String options) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        GoogleApiClient client = new GoogleApiClient.Builder(service).addApi(LocationServices.API).build();
        client.connect();
        return LocationCollector.createWithOptions(service, client, new JSONObject(options));
    }

    @Test
    public void deviceResultsReachTheEventBus() throws Exception {
        // A null result means the bridge handed back no result for this call.
        assertNull(exec("on", "[\"location\"]"));

        // A fix for the collector's request comes back from the device as a LocationService intent.
        collector("{}");
        Location fix = fix(5f);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // The simulated fix is delivered by starting the service named in the collector's request,
        // so the intent is taken from the host's queue of started services.
        Intent update = nextStartedService();
        assertEquals(LocationService.class.getName(), update.getComponent().getClassName());
        // handleIntent runs the service's work synchronously, so the EventBus post has happened by
        // the next line.
        Robolectric.buildIntentService(LocationService.class, update).create().handleIntent();
        Location received = posted(LocationResult.class).get(0).getLastLocation();
        assertEquals(fix.getLatitude(), received.getLatitude(), 0);
        // The fix was built with empty extras, so this entry was added by the service before it
        // posted the result.
        assertTrue(received.getExtras().containsKey(""));

        Intent activityIntent = new Intent(activity, ActivityRecognitionService.class);
        // Packs a walking result with confidence 90, taken at time 1000 ms, into the intent in the
        // same way the device would.
        new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 90), 1000L).putInto(activityIntent);
        Robolectric.buildIntentService(ActivityRecognitionService.class, activityIntent).create().handleIntent();
        assertEquals(DetectedActivity.WALKING, posted(ActivityRecognitionResult.class).get(0).getMostProbableActivity().getType());

        Intent geofenceIntent = new Intent(activity, GeofenceService.class);
        Geofence home = new Geofence.Builder().setRequestId("home").build();
        GeofencingEvent.putInto(geofenceIntent, Geofence.GEOFENCE_TRANSITION_ENTER, Collections.singletonList(home), fix(10f));
        Robolectric.buildIntentService(GeofenceService.class, geofenceIntent).create().handleIntent();
        GeofencingEvent transition = posted(GeofencingEvent.class).get(0);
        assertEquals("home", transition.getTriggeringGeofences().get(0).getRequestId());
        assertTrue(transition.getTriggeringLocation().getExtras().containsKey(""));
    }

    @Test
    public void untrackedActivitiesAndGeofenceErrorsAreNotPosted() {
        // Tilting is not among the activities that the service posts.
        Intent tilting = new Intent(activity, ActivityRecognitionService.class);
        new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.TILTING, 90), 1000L).putInto(tilting);
        Robolectric.buildIntentService(ActivityRecognitionService.class, tilting).create().handleIntent();

        // Any error code makes GeofencingEvent report an error, and the service then posts no
        // transition.
        Intent error = new Intent(activity, GeofenceService.class).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000);
        Robolectric.buildIntentService(GeofenceService.class, error).create().handleIntent();

        assertTrue(posted(ActivityRecognitionResult.class).isEmpty());
        assertTrue(posted(GeofencingEvent.class).isEmpty());
    }

    @Test
    public void aCollectorKeepsTheMostAccurateFixAndIsPostedAtItsTimeout() throws Exception {
        // The collector's one hidden option key sets its count, its timeout (s) and its accuracy threshold (m).
        LocationCollector collector = collector("{\"\":20}");
        // 50 m is worse than the 20 m threshold, so this fix does not complete the collector.
        collector.addLocation(fix(50f));
        assertFalse(collector.isComplete());
        // 10 m is within the threshold, so the collector completes after two fixes, well short of
        // a count of 20.
        collector.addLocation(fix(10f));
        assertTrue(collector.isComplete());
        // The best location is the one with the smallest accuracy value, so 10 m wins over 50 m.
        assertEquals(10f, collector.getBestLocation().getAccuracy(), 0f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(posted(LocationCollector.class).isEmpty());
        // Together with the earlier 19 s, this reaches the 20 s timeout, and the collector posts
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(collector, posted(LocationCollector.class).get(0));
    }

    @Test
    public void theServiceRanksAccuraciesLessThanAMetreApart() {
        List<Float> accuracies = new ArrayList<Float>(Arrays.asList(2.2f, 1.6f, 1.0f));
        // Neighbouring values differ by 0.6 m, so the ascending order only comes out if the
        // comparator ranks sub-metre differences.
        Collections.sort(accuracies, new FloatComparator(null));
        assertEquals(Arrays.asList(1.0f, 1.6f, 2.2f), accuracies);
    }
}
