// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date at 00:00:00.000. */
    public static Date truncateDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date n days earlier, time kept. */
    public static Date getLastDay(Date date, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, -n);
        return c.getTime();
    }

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("日期格式不正确: " + text, e);
        }
    }

    /** The date n days later, time kept. */
    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    public static Date getNextWeek(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, 7 * n);
    }

    public static Date getNextMonth(Date date, int n) {
        return add(date, Calendar.MONTH, n);
    }

    /** The Monday of the date's week, at 00:00. */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return c.getTime();
    }

    /** The first day of the date's month, at 00:00. */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day of the date's month, at 00:00. */
    public static Date getLastDayOfMonth(Date date) {
        return getNextDay(getNextMonth(getFirstDayOfMonth(date), 1), -1);
    }

    /** The date n months earlier, time kept. */
    public static Date getLastMonth(Date date, int n) {
        return add(date, Calendar.MONTH, -n);
    }

    /** Now. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** The date's start of day (00:00:00.000), or with isBegin false its end of day (23:59:59.999). */
    public static Date getDataFormat(Date date, boolean isBegin) {
        return isBegin ? truncateDate(date) : new Date(getNextDay(truncateDate(date), 1).getTime() - 1);
    }

    private static Date add(Date date, int field, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, n);
        return c.getTime();
    }
}
