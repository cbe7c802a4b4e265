package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleWindow {
    // Cache the active days-of-week to run.
    private List days = new ArrayList<Integer>();

    public Calendar start;
    public Calendar end;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleAlarmService$ScheduleAlarmService.decryptString(""));

    public ScheduleWindow(String schedule) {
        parse(schedule);
    }

    private void parse(String schedule) {
        String[] tokens = schedule.split(ScheduleAlarmService$ScheduleAlarmService.decryptString(""));

        // Parse active days from the first part, either as a range or as a list.
        if (tokens[0].contains(ScheduleAlarmService$ScheduleAlarmService.decryptString(""))) {
            String[] dates = tokens[0].split(ScheduleAlarmService$ScheduleAlarmService.decryptString(""));
            Integer fromDay = Integer.parseInt(dates[0]);
            Integer toDay = Integer.parseInt(dates[1]);
            for (int i = 0; i < toDay; i++) {
                days.add(fromDay + i);
            }
        } else {
            String[] dates = tokens[0].split(ScheduleAlarmService$ScheduleAlarmService.decryptString(""));
            for (int i = 0; i < dates.length; i++) {
                days.add(Integer.parseInt(dates[i]));
            }
        }

        // Parse start and end times from the second part.
        String[] times = tokens[1].split(ScheduleAlarmService$ScheduleAlarmService.decryptString(""));
        try {
            this.start = Calendar.getInstance(Locale.US);
            this.start.setTime(dateFormat.parse(times[0]));
            this.end = Calendar.getInstance(Locale.US);
            this.end.setTime(dateFormat.parse(times[1]));
        } catch (ParseException e) {
            TSLog.logError(ScheduleAlarmService$ScheduleAlarmService.decryptString("") + tokens[1]);
            e.printStackTrace();
        }
    }

    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    // Aligns this event's date to Today
    public void alignTo(Calendar now) {
        this.start.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        this.start.set(Calendar.YEAR, now.get(Calendar.YEAR));
        this.end.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        this.end.set(Calendar.YEAR, now.get(Calendar.YEAR));
        if (this.end.before(this.start)) {
            this.end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Override
    public String toString() {
        return ScheduleAlarmService$ScheduleAlarmService.decryptString("") + dateFormat.format(start.getTime()) + ScheduleAlarmService$ScheduleAlarmService.decryptString("") + dateFormat.format(end.getTime()) + ScheduleAlarmService$ScheduleAlarmService.decryptString("") + days + ScheduleAlarmService$ScheduleAlarmService.decryptString("");
    }
}
