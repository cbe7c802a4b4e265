package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
    static private String logTag = StringDecryptor.decryptString("");

    static private ScheduleService service = null;
    private List<ScheduleWindow> entries;

    public ScheduleService() {
        super();
        entries = new ArrayList<ScheduleWindow>();
    }

    private void scheduleAlarm(Boolean enable, Calendar schedule) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(StringDecryptor.decryptString(""));
        TSLog.logTagged(StringDecryptor.decryptString("") + String.valueOf(enable) + StringDecryptor.decryptString("") + sdf.format(schedule.getTime()) + StringDecryptor.decryptString("") + schedule.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));

        Intent alarmIntent = new Intent(this, ScheduleAlarmService.class);
        alarmIntent.putExtra(StringDecryptor.decryptString(""), enable);

        PendingIntent pIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(StringDecryptor.decryptString(""));
        alarmManager.set(AlarmManager.RTC_WAKEUP, schedule.getTimeInMillis(), pIntent);
    }

    private void checkSchedule(Calendar now, Boolean enabled) {

        int day = now.get(Calendar.DAY_OF_WEEK);
        TSLog.logWithSuffix(StringDecryptor.decryptString("") + day);

        // find next event
        ScheduleWindow entry = null;
        for (ScheduleWindow _entry : entries) {
            _entry.alignTo(now);

            Calendar end = _entry.end;

            if (_entry.containsDay(day) && now.before(end)) {
                entry = _entry;
                break;
            }
        }
        // if no more events today, advance to next day at 0:00am
        if (entry != null) {
            TSLog.logPrefixed(StringDecryptor.decryptString("") + entry.toString());
            if (now.after(entry.start) && now.before(entry.end)) {
                // inside the window: enable now if not yet enabled
                if (!enabled) {
                    ScheduleEvent event = new ScheduleEvent(true);
                    EventBus.getDefault().post(event);
                } else {
                    // we are enabled so schedule disable at end time
                    scheduleAlarm(false, entry.end);
                }
            } else if (now.before(entry.start)) {
                // if we are not yet enabled
                if (!enabled) {
                    // schedule enable at start time
                    scheduleAlarm(true, entry.start);
                } else {
                    // we are enabled, so disable
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                }

            } else if (now.after(entry.end)) {
                // outside current schedule.
                if (enabled) {
                    ScheduleEvent event = new ScheduleEvent(false);
                    EventBus.getDefault().post(event);
                } else {
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    checkSchedule(now, enabled);
                }
            } else {
                TSLog.logError(StringDecryptor.decryptString(""));
            }
        } else {
            TSLog.logPrefixed(StringDecryptor.decryptString(""));
            now.add(Calendar.DAY_OF_YEAR, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            checkSchedule(now, enabled);
        }
    }

    public static boolean isInstanceCreated() {
        return service != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TSLog.logWithSuffix(StringDecryptor.decryptString(""));
        service = this;

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.register(this);
            }
        }

        SharedPreferences prefs = getSharedPreferences(logTag, Context.MODE_PRIVATE);
        Settings.init(prefs);
        Settings.load();

        JSONArray schedule = Settings.getSchedule();
        for (int i = 0; i < schedule.length(); i++) {
            try {
                ScheduleWindow entry = new ScheduleWindow(schedule.getString(i));
                entries.add(entry);
                TSLog.logPrefixed(entry.toString());
            } catch (JSONException e) {
                Log.e(logTag, StringDecryptor.decryptString(""));
                e.printStackTrace();
            }
        }

        checkSchedule(Calendar.getInstance(Locale.US), Settings.getEnabled());

        return START_STICKY;
    }

    @Subscribe
    public void onEventBackgroundThread(final ScheduleEvent event) {
        TSLog.logWithSuffix(StringDecryptor.decryptString("") + event.getEnabled());
        Settings.setEnabled(event.getEnabled());
        checkSchedule(Calendar.getInstance(Locale.US), event.getEnabled());
        Intent intent = new Intent(this, BackgroundGeolocationService.class);
        if (event.getEnabled()) {
            if (!BackgroundGeolocationService.isInstanceCreated()) {
                startService(intent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(intent);
        }
    }

    @Override
    public void onDestroy()
    {
        TSLog.logWithSuffix(StringDecryptor.decryptString(""));
        Intent alarmIntent = new Intent(this, ScheduleAlarmService.class);
        PendingIntent pIntent = PendingIntent.getService(this, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(StringDecryptor.decryptString(""));
        alarmManager.cancel(pIntent);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }
}
