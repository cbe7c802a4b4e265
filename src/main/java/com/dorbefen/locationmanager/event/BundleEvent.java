package com.dorbefen.locationmanager.event;

import android.os.Bundle;

/**
 * A named event carrying a Bundle, posted on the EventBus.
 */
public class BundleEvent {
    public final String name;
    /**
     * Created once per event; getBundle returns this same instance, so senders fill it in place.
     */
    private final Bundle bundle = new Bundle();

    public BundleEvent(String name) {
        this.name = name;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
