package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.cordova.BackgroundGeolocationPlugin;
import com.dorbefen.locationmanager.event.BundleEvent;
import com.dorbefen.locationmanager.location.LocationCollector;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import de.dortalor.app.JETKLICKe;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the app as its host does and calls the location plug-in as the web page's
 * cordova.exec reaches it. Clears the app's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected JETKLICKe activity;
    protected SystemWebView webView;
    protected PluginManager plugins;
    private ExposedJsApi bridge;
    private int secret;
    private int callbackId;
    /**
     * Copy-on-write because a handler may add from the posting thread while posted() iterates.
     */
    private final List<Object> posted = new CopyOnWriteArrayList<Object>();

    @Before
    public void launchApp() {
        activity = Robolectric.buildActivity(JETKLICKe.class).setup().get();
        webView = activity.findViewById(100);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        plugins = webView.getCordovaWebView().getPluginManager();
        // What the start page's cordova.js does first: open the bridge in eval mode (3) and take its secret.
        secret = Integer.parseInt(field(SystemWebViewEngine.class, "bridge", CordovaBridge.class, webView.getCordovaWebView().getEngine())
                .promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:3"));
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // Registered once per test. clearStatics drops the bus, so each test's Recorder starts
        // from an empty list.
        EventBus.getDefault().register(new Recorder());
    }

    @After
    public void clearStatics() throws Exception {
        // Resets the static singletons so the next test builds a fresh EventBus and fresh
        // services. The field names must match those classes' static fields, or getDeclaredField
        // throws and the test fails here.
        for (Class<?> type : new Class<?>[] {EventBus.class, BackgroundGeolocationService.class, ScheduleService.class}) {
            Field field = type.getDeclaredField(type == EventBus.class ? "defaultInstance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * A reflection failure becomes an AssertionError, so a renamed field fails the test. cast
     * throws ClassCastException on a type mismatch.
     */
    private static <T> T field(Class<?> type, String name, Class<T> fieldType, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return fieldType.cast(field.get(owner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls the plug-in as the page's cordova.exec does; answers what the bridge handed back for
     * this call as status and payload ("S01 {...}": success, no keep-callback, OK), or null.
     */
    protected String exec(String action, String jsonArgs) {
        // Ids count up per harness instance, so each call gets its own id: BackgroundGeolocation1,
        // BackgroundGeolocation2, and so on.
        String id = "BackgroundGeolocation" + (++callbackId);
        String answer;
        try {
            answer = bridge.exec(secret, "BackgroundGeolocation", action, id, jsonArgs);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs the tasks the call queued on the main looper, so events and service starts are
        // visible to the test when exec returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Example: "S01 BackgroundGeolocation1 {...}" gives at = 3 and returns "S01 {...}". The
        // spaces on both sides keep id 1 from matching id 12. at < 3 means no match or no room for
        // the 3-char header, and anything after the payload is kept.
        int at = (answer == null) ? -1 : answer.indexOf(" " + id + " ");
        return (at < 3) ? null : answer.substring(at - 3, at) + answer.substring(at + id.length() + 1);
    }

    /** The adapter that the plug-in created. */
    protected BackgroundGeolocation adapter() {
        return field(BackgroundGeolocationPlugin.class, "adapter", BackgroundGeolocation.class, plugins.getPlugin("BackgroundGeolocation"));
    }

    /** The events of the given type that were posted on the EventBus, in order. */
    protected <T> List<T> posted(Class<T> type) {
        List<T> events = new ArrayList<T>();
        for (Object event : posted) {
            if (type.isInstance(event)) {
                events.add(type.cast(event));
            }
        }
        return events;
    }

    /** The next service start that the app asked the host for. */
    protected Intent nextStartedService() {
        // Each call removes the intent it returns and answers null once none is left.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    /** Records what the app posts on its EventBus. */
    public class Recorder {
        /**
         * Each overload records one event type into the outer list, which is why Recorder is an
         * inner class.
         */
        @Subscribe
        public void onEvent(Bundle event) { posted.add(event); }

        @Subscribe
        public void onEvent(BundleEvent event) { posted.add(event); }

        @Subscribe
        public void onEvent(ScheduleEvent event) { posted.add(event); }

        @Subscribe
        public void onEvent(Location event) { posted.add(event); }

        @Subscribe
        public void onEvent(LocationResult event) { posted.add(event); }

        @Subscribe
        public void onEvent(LocationCollector event) { posted.add(event); }

        @Subscribe
        public void onEvent(ActivityRecognitionResult event) { posted.add(event); }

        @Subscribe
        public void onEvent(GeofencingEvent event) { posted.add(event); }
    }
}
