package com.dorbefen.locationmanager.scheduler;

/**
 * Posted on the EventBus to turn tracking on or off on schedule.
 */
public class ScheduleEvent {
    /**
     * The field is final, so a posted event's flag cannot change afterwards.
     */
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
