package de.dortalor.app;

import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: Robolectric launches JETKLICKe, and this prints the page that
 * Cordova loaded and the plug-ins it registered. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        // setup runs the activity through create, start and resume, which loads the page.
        JETKLICKe activity = Robolectric.buildActivity(JETKLICKe.class).setup().get();
        SystemWebView webView = activity.findViewById(100);
        // Robolectric leaves these callbacks unrun unless asked, and Cordova waits on them to
        // finish loading.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (PluginEntry entry : webView.getCordovaWebView().getPluginManager().getPluginEntries()) {
            System.out.println("Plug-in: " + entry.service + " -> " + entry.pluginClass);
        }
    }
}
