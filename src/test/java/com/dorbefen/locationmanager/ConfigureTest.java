/*
 * Runs configure and setConfig through the bridge and checks what Settings saves to shared
 * preferences and loads back, its defaults, its switching between preference files, its licence
 * check and its speed-scaled distance filter.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Configure and setConfig; the rules of Settings that they rest on. The config's keys and the
 * preferences' names are hidden strings (""), so the tests use those names.
 */
public class ConfigureTest extends AppHarness {

    /**
     * Opens the private preferences file that Settings writes the saved config into.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    @Test
    public void configureSavesLoadsAndAnswersTheState() throws Exception {
        String answer = exec("configure", "[{\"\":true}]");

        assertTrue(answer, answer.startsWith("S01 {"));
        // The config is kept as one JSON string in a single preference, and Settings reads the
        // loaded value back.
        assertEquals(true, new JSONObject(preferences().getString("", null)).get(""));
        assertTrue(Settings.getDebug());

        // setConfig merges, so the saved object keeps the earlier entry and gains "extra".
        exec("setConfig", "[{\"extra\":1}]");
        JSONObject saved = new JSONObject(preferences().getString("", null));
        assertEquals(true, saved.get(""));
        assertEquals(1, saved.get("extra"));

        // The first setConfig is still unanswered: a second one is refused and not saved.
        assertEquals("F09 s", exec("setConfig", "[{\"other\":2}]"));
        assertFalse(new JSONObject(preferences().getString("", null)).has("other"));
    }

    @Test
    public void configureWithoutItsArgumentAnswersAnError() {
        // With an empty argument array there is no object at index 0, so the plug-in answers
        // Cordova's JSON-error status 8.
        assertEquals("F08 sJSON error", exec("configure", "[]"));
    }

    @Test
    public void aConfigValueOfTheWrongTypeTakesTheDefault() {
        exec("configure", "[{\"\":\"yes\"}]");

        assertFalse(Settings.getDebug());
        // The timeout is absent from the config, so it takes its default of 60.
        assertEquals(60, Settings.getLocationTimeout());
    }

    @Test
    public void theStateIsReadBackByTheNextLoad() {
        SharedPreferences other = activity.getSharedPreferences("other", Context.MODE_PRIVATE);
        Settings.init(preferences());
        Settings.setIsMoving(true);

        // The other file holds no state, so load replaces the in-memory true with false rather
        // than keeping it.
        Settings.init(other);
        Settings.load();
        assertFalse(Settings.getIsMoving());

        Settings.init(preferences());
        Settings.load();
        assertTrue(Settings.getIsMoving());
    }

    @Test
    public void theLicenceCheckRefuses() {
        assertFalse(Settings.activityIsLoaded(activity.getPackageName()));
        assertFalse(Settings.isValid());
    }

    @Test
    public void theDistanceFilterGrowsWithSpeed() {
        exec("configure", "[{}]");
        float filter = Settings.getDistanceFilter();

        assertEquals(filter, Settings.calculateDistanceFilter(0f), 0f);
        // Speed 0 leaves the configured filter as it is, while speed 12 triples it: a filter of 50
        // would become 150.
        assertEquals(filter * 3, Settings.calculateDistanceFilter(12f), 0f);
    }
}
