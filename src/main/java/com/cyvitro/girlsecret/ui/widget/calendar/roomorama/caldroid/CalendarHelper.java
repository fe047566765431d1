package com.cyvitro.girlsecret.ui.widget.calendar.roomorama.caldroid;

import java.util.Calendar;
import java.util.Date;

import hirondelle.date4j.DateTime;

/**
 * Conversions between java.util.Date and date4j's DateTime. Only the calendar day is kept, so a
 * Date converted to a DateTime and back lands on midnight of the same day (local time zone).
 */
public class CalendarHelper {

    public static DateTime convertDateToDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return DateTime.forDateOnly(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static Date convertDateTimeToDate(DateTime dateTime) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields so the result is midnight. set() alone would keep the
        // current time of day.
        calendar.clear();
        calendar.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
        return calendar.getTime();
    }
}
