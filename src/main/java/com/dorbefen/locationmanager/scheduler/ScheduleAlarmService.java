package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

/**
 * Started by the alarm that {@link ScheduleService} sets at a window's start or end:
 * posts a {@link ScheduleEvent} with the alarm's enable flag.
 */
public class ScheduleAlarmService extends IntentService {

    public ScheduleAlarmService() {
        // IntentService uses this name for its worker thread.
        super(StringDecoder.decryptString(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing flag reads as false, which posts a stop event.
        boolean enabled = intent.getBooleanExtra(StringDecoder.decryptString(""), false);
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
