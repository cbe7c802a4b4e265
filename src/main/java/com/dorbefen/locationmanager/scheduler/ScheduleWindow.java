package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Represents a window of time in a schedule:
 * a set of days-of-week with a start and end time.
 *
 * When compared, the start / end {@link Calendar} instances have their
 * day-of-year and year fields aligned to the supplied {@link Calendar} instance
 * through {@link #alignTo(Calendar)}, while the time fields are kept.
 */
public class ScheduleWindow {
    public Calendar start;
    public Calendar end;
    private List days;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decryptString(""));

    public ScheduleWindow(String raw) {
        this.days = new ArrayList();
        parse(raw);
    }

    /**
     * Aligns begin/end date fields to supplied date,
     * Increments day of end if neccesary
     */
    public void alignTo(Calendar date) {
        start.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        start.set(Calendar.YEAR, date.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        end.set(Calendar.YEAR, date.get(Calendar.YEAR));
        // If end < start, we assume next-day
        if (end.before(start)) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Parses raw schedule-entry: a days part and a start/end times part.
     */
    private void parse(String raw) {
        String[] schedule = raw.split(StringDecoder.decryptString(""));
        // Parse days: either a first day plus a count of days, or a list of days.
        if (schedule[0].contains(StringDecoder.decryptString(""))) {
            String[] durParts = schedule[0].split(StringDecoder.decryptString(""));
            Integer durStart = Integer.parseInt(durParts[0]);
            Integer dur = Integer.parseInt(durParts[1]);
            for (int i=0;i<dur;i++) {
                days.add(durStart+i);
            }
        } else {
            String daySpec = schedule[0];
            String[] daySpecArray = daySpec.split(StringDecoder.decryptString(""));
            for (int i=0;i<daySpecArray.length;i++) {
                days.add(Integer.parseInt(daySpecArray[i]));
            }
        }
        // Parse Start/End Times.
        String[] timeParts = schedule[1].split(StringDecoder.decryptString(""));
        try {
            start = Calendar.getInstance(Locale.US);
            start.setTime(dateFormat.parse(timeParts[0]));
            end = Calendar.getInstance(Locale.US);
            end.setTime(dateFormat.parse(timeParts[1]));
        } catch (ParseException e) {
            TSLog.logError(StringDecoder.decryptString("")+schedule[1]);
            e.printStackTrace();
        }
    }

    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    @Override
    public String toString() {
        return StringDecoder.decryptString("")+dateFormat.format(start.getTime())+StringDecoder.decryptString("")+dateFormat.format(end.getTime())+StringDecoder.decryptString("")+days+StringDecoder.decryptString("");
    }
}
