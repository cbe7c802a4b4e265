package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *
 * Handle execution of a schedule,
 * scheduling resuming/pausing of location-services.
 *
 * Handles parsing of the stored schedule-strings
 * and inserting a {@link PendingIntent} into AlarmManager
 * to fire at the appropriate time.
 * 
 */
public class ScheduleService extends Service {
    private static String logTag = StringDecoder.decryptString("");
    private static ScheduleService instance = null;

    private List entries = new CopyOnWriteArrayList();

    public static boolean isInstanceCreated() { return (instance != null); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.logWithSuffix(StringDecoder.decryptString(""));
        instance = this;

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            synchronized (eventBus) { eventBus.register(this); }
        }

        Settings.init(getSharedPreferences(logTag, MODE_PRIVATE));
        Settings.load();

        // Parse Schedule.
        JSONArray scheduleArray = Settings.getSchedule();
        entries.clear();
        for (int i=0;i<scheduleArray.length();i++) {
            try {
                ScheduleWindow entry = new ScheduleWindow(scheduleArray.getString(i));
                entries.add(entry);
                TSLog.logPrefixed(entry.toString());
            } catch (JSONException e) {
                Log.e(logTag, StringDecoder.decryptString(""));
                e.printStackTrace();
            }
            
        }

        // Choose either most recent historic entry or upcoming entry to schedule.
        Calendar now = Calendar.getInstance(Locale.US);
        checkSchedule(now, Settings.getEnabled());

        return START_STICKY;
    }

    /**
     * Compute a future OR historic {@link Calendar} event
     * bubble an appropriate {@link ScheduleEvent} onto the {@link EventBus}
     * which results in enabling/disabling location-services.
     *
     * In the case of a future {@link Calendar} event, schedules the firing of a {@link PendingIntent}
     * into {@link AlarmManager} which at that time will start {@link ScheduleAlarmService}
     */
    private void checkSchedule(Calendar now, Boolean isEnabled) {
        // Filter ScheduleEntries for matching day-of-week.
        ScheduleWindow workingEntry = null;
        int nowDayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        TSLog.logWithSuffix(StringDecoder.decryptString("")+nowDayOfWeek);
        // Find the first entry for this day which has not yet ended.
        for (Object aEntry : entries) {
            ScheduleWindow entry = (ScheduleWindow) aEntry;
            // Align begin, end to the supplied Calendar date.
            entry.alignTo(now);
            // Pick this entry when both:
            // 1. containsDay
            // 2. now is before its end
            if (entry.containsDay(nowDayOfWeek) && now.before(entry.end)) {
                workingEntry = entry;
                break;
            }
        }
        if (workingEntry != null) {
            TSLog.logPrefixed(StringDecoder.decryptString("")+workingEntry.toString());
            if (now.after(workingEntry.start) && now.before(workingEntry.end)) {
                if (!isEnabled) {
                    // Fire event to start.
                    ScheduleEvent event = new ScheduleEvent(true);
                    EventBus.getDefault().post(event);
                } else {
                    // Schedule a Stop Event.
                    scheduleAlarm(false, workingEntry.end);
                }
            } else if (now.before(workingEntry.start)) {
                if (isEnabled) {
                    // Fire event to stop.
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    // Schedule start event
                    scheduleAlarm(true, workingEntry.start);
                }
            } else if (now.after(workingEntry.end)) {
                if (isEnabled) {
                    // Fire event to stop.
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    // We're beyond schedule end.  Restart w/ next day.
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    checkSchedule(now, isEnabled);
                }
            } else {
                TSLog.logError(StringDecoder.decryptString(""));
            }
        } else {
            TSLog.logPrefixed(StringDecoder.decryptString(""));
            // Try day+1, for a week at most: no entry may cover any day.
            now.add(Calendar.DAY_OF_YEAR, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            if (now.getTimeInMillis() - System.currentTimeMillis() < 7 * AlarmManager.INTERVAL_DAY) {
                checkSchedule(now, isEnabled);
            }
        }
    }

    /**
     * From {@link EventBus}, this method receives {@link ScheduleEvent}
     * and starts or stops location-services accordingly.
     * @param event {@link ScheduleEvent}
     */
    @Subscribe
    public void onEventBackgroundThread(ScheduleEvent event) {
        TSLog.logWithSuffix(StringDecoder.decryptString("")+event.getEnabled());
        // Persist enabled state
        Settings.setEnabled(event.getEnabled());
        // Check if there's another entry to schedule
        Calendar now = Calendar.getInstance(Locale.US);
        checkSchedule(now, event.getEnabled());

        boolean isEnabled = event.getEnabled();
        Intent bgGeo = new Intent(this, BackgroundGeolocationService.class);
        if (isEnabled) {
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                startService(bgGeo);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(bgGeo);
        }
    }

    /**
     * Schedule a {@link PendingIntent} into {@link AlarmManager} to fire at supplied {@link Calendar} time.
     */
    private void scheduleAlarm(Boolean enabled, Calendar calendar) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decryptString(""));

        TSLog.logTagged(StringDecoder.decryptString("")+enabled+StringDecoder.decryptString("")+sdf.format(calendar.getTime())+StringDecoder.decryptString("")+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent intent = new Intent(this, ScheduleAlarmService.class);
        intent.putExtra(StringDecoder.decryptString(""), enabled);

        // Construct our schedule PendingIntent
        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(StringDecoder.decryptString(""));
        alarms.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
    }

    @Override
    public void onDestroy() {
        TSLog.logWithSuffix(StringDecoder.decryptString(""));
        instance = null;

        Intent intent = new Intent(this, ScheduleAlarmService.class);
        // Construct a PendingIntent matching the scheduled one, to cancel it
        PendingIntent pending = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarms = (AlarmManager) getSystemService(StringDecoder.decryptString(""));
        alarms.cancel(pending);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) { eventBus.unregister(this); }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
