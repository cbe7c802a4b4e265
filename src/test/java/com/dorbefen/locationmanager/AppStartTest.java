/*
 * Checks that launching the app loads its bundled start page and registers the location plug-in,
 * and that the plug-in refuses an action it does not know.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorbefen.locationmanager.cordova.BackgroundGeolocationPlugin;

import org.junit.Test;

public class AppStartTest extends AppHarness {

    @Test
    public void startLoadsTheStartPageAndKnowsThePlugin() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(plugins.getPlugin("BackgroundGeolocation") instanceof BackgroundGeolocationPlugin);
    }

    @Test
    public void unknownActionIsRefused() {
        // Status 7 is Cordova's invalid-action code, and the leading "s" marks a string payload.
        assertEquals("F07 sInvalid action", exec("noSuchAction", "[]"));
    }
}
