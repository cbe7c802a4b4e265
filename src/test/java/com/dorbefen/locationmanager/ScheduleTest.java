package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbefen.locationmanager.scheduler.ScheduleAlarmService;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Scheduled tracking: startSchedule starts ScheduleService, and the alarm it sets, run through
 * ScheduleAlarmService, posts the ScheduleEvent. ScheduleService itself runs only with no
 * windows: they split on hidden separators ("").
 */
public class ScheduleTest extends AppHarness {

    @Test
    public void startScheduleStartsTheServiceAndTheAlarmPostsTheEvent() {
        assertEquals("S01 t", exec("startSchedule", "[]"));
        // startSchedule starts ScheduleService and also turns the scheduler setting on.
        assertEquals(ScheduleService.class.getName(), nextStartedService().getComponent().getClassName());
        assertTrue(Settings.getSchedulerEnabled());

        // The alarm carries one boolean extra under a hidden key. A value of true posts an enabled
        // event.
        Intent alarm = new Intent(activity, ScheduleAlarmService.class).putExtra("", true);
        Robolectric.buildIntentService(ScheduleAlarmService.class, alarm).create().handleIntent();

        assertEquals(1, posted(ScheduleEvent.class).size());
        assertTrue(posted(ScheduleEvent.class).get(0).getEnabled());
    }

    @Test
    public void aScheduleWithNoWindowsStartsAndItsServiceIsGoneAfterDestroy() {
        // With no windows configured, the service starts and marks its instance as created.
        ServiceController<ScheduleService> service = Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1);
        assertTrue(ScheduleService.isInstanceCreated());

        // The instance flag must be cleared even though onDestroy throws partway.
        try {
            service.destroy();
        } catch (NullPointerException hiddenAlarmServiceName) {
            // onDestroy asks the host for its AlarmManager under a hidden name (""), which the host lacks.
        }
        assertFalse(ScheduleService.isInstanceCreated());
    }
}
