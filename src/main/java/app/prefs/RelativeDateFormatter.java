/*
 * Turns timestamps into short labels relative to a fixed reference day: today, yesterday, a
 * month-day string within the reference year, or a full date otherwise. The constructor reads the
 * reference day, the day before it and all format strings once, so an instance keeps the same
 * today for its lifetime.
 */
package app.prefs;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

import jp.co.weltalin.android.ybackup.R;

/**
 * Formats timestamps relative to a given reference timestamp.
 */
public class RelativeDateFormatter {
    private final Calendar todayCalendar;

    private final Calendar yesterdayCalendar;

    private final String todayLabel;

    private final String yesterdayLabel;

    private final String dateFormat;

    private final String dateWithDowFormat;

    private final String monthDayFormat;

    private final String monthDayWithDowFormat;

    public RelativeDateFormatter(Context context, long todayTimestamp) {
        todayCalendar = Calendar.getInstance();
        todayCalendar.setTimeInMillis(todayTimestamp);
        // Subtracting one calendar day crosses month and year boundaries, so the day before the
        // first of a month lands on the previous month's last day.
        yesterdayCalendar = (Calendar) todayCalendar.clone();
        yesterdayCalendar.add(Calendar.DATE, -1);
        todayLabel = context.getString(R.string.today);
        yesterdayLabel = context.getString(R.string.yesterday);
        dateFormat = context.getString(R.string.basic_date_format);
        dateWithDowFormat = context.getString(R.string.basic_date_with_dow_format);
        monthDayFormat = context.getString(R.string.basic_month_day_format);
        monthDayWithDowFormat = context.getString(R.string.basic_month_day_with_dow_format);
    }

    /**
     * Formats an absolute date and time with the datetime format resource, independent of any
     * reference day.
     */
    public static CharSequence formatDateTime(Context context, long timestamp) {
        String format = context.getString(R.string.datetime_format);
        return DateFormat.format(format, timestamp);
    }

    /**
     * Compares year, month and day in the default time zone, ignoring the time of day.
     */
    private boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Converts a timestamp into a string relative to today or yesterday. Otherwise case it will
     * convert it into a date string.
     *
     * @param dateWithDayOfWeek include the day of week of the date. Doesn't apply to today or
     *                          yesterday.
     */
    public CharSequence formatRelativeDate(long timestamp, boolean dateWithDayOfWeek) {
        final Calendar compareCalendar = Calendar.getInstance();
        compareCalendar.setTimeInMillis(timestamp);

        // The today and yesterday checks come before the year test, so on the first day of a year
        // a timestamp from the prior year's last day still gets the yesterday label.
        if (isSameDay(todayCalendar, compareCalendar))
            return todayLabel;
        if (isSameDay(yesterdayCalendar, compareCalendar))
            return yesterdayLabel;

        if (todayCalendar.get(Calendar.YEAR) == compareCalendar.get(Calendar.YEAR)) {
            return DateFormat.format(
                    dateWithDayOfWeek ? monthDayWithDowFormat : monthDayFormat,
                    compareCalendar.getTimeInMillis());
        }
        return DateFormat.format(
                dateWithDayOfWeek ? dateWithDowFormat : dateFormat,
                compareCalendar.getTimeInMillis());
    }
}
