package com.zalsano.emerceupdate2voice.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the app. Dates in the database are "yyyy-MM-dd HH:mm:ss" strings in the
 * device's time zone; the *WithTimeZone formats show a date in the events' time zone (config
 * eventsTimeZone, the device's zone when empty). The shared formats are not thread-safe and are
 * meant for the main thread.
 */
public class DateUtils {

    /** Display kinds of format(). */
    public enum Type {
        SCHEDULE, CONTENT_PAGE, INVITE
    }

    private static final String SQL_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Twitter's created_at, e.g. "Mon May 06 20:01:29 +0000 2019". */
    public static final SimpleDateFormat TWITTER = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    /** Time stamp in names of new files, e.g. "20190506_200129". */
    public static final SimpleDateFormat REGISTER = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /** A bucket goal's due day as the user picked it. */
    public static final SimpleDateFormat BUCKET_DISPLAY = new SimpleDateFormat("dd MMMM yyyy");
    /** Meeting start and end as sent with an invitation. */
    public static final SimpleDateFormat INVITE_SEND = new SimpleDateFormat(SQL_PATTERN, Locale.US);
    /** A schedule day, e.g. "Monday 6 May". */
    public static final SimpleDateFormat PROGRAMS_TO_DATE = new SimpleDateFormat("EEEE d MMMM");

    /**
     * Reads a database date; a date alone ("yyyy-MM-dd") is midnight, anything after the seconds
     * (such as ".000") is ignored.
     */
    public static Date parseSqlDate(String date) throws ParseException {
        return new SimpleDateFormat(date.length() > 10 ? SQL_PATTERN : "yyyy-MM-dd", Locale.US).parse(date);
    }

    /**
     * Reads the day part ("yyyy-MM-dd") of a tourist program's start.
     */
    public static Date parseSqlDateForTourist(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
    }

    public static String formatSqlDate(Date date) {
        return new SimpleDateFormat(SQL_PATTERN, Locale.US).format(date);
    }

    /**
     * The current time as a database date, to compare with stored dates as text.
     */
    public static String getNow() {
        return formatSqlDate(new Date());
    }

    /**
     * Formats a time for the given kind of screen in the given language: SCHEDULE and
     * CONTENT_PAGE show the time of day, INVITE the day and the time, in 24- or 12-hour style as
     * the device is set. With useTimeZone the time is shown in the zone timeZone names.
     */
    public static String format(Context context, Type type, Date date, boolean useTimeZone, String timeZone, String language) {
        String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        SimpleDateFormat format = new SimpleDateFormat(type == Type.INVITE ? "EEE d MMM, " + time : time, new Locale(language));
        if (useTimeZone) {
            format.setTimeZone(getZone(timeZone));
        }
        return format.format(date);
    }

    /** An event's day, e.g. "Mon 6 May". */
    public static SimpleDateFormat getEventsWithTimeZone(String timeZone, String language) {
        return withZone("EEE d MMM", timeZone, new Locale(language));
    }

    public static SimpleDateFormat getEventsMonthWithTimeZone(String timeZone, String language) {
        return withZone("MMMM", timeZone, new Locale(language));
    }

    public static SimpleDateFormat getEventsMonthYearWithTimeZone(String timeZone, String language) {
        return withZone("MMMM yyyy", timeZone, new Locale(language));
    }

    /** A bucket goal's due or achieved day, like BUCKET_DISPLAY. */
    public static SimpleDateFormat getBucketWithTimeZone(String timeZone) {
        return withZone("dd MMMM yyyy", timeZone, Locale.getDefault());
    }

    /**
     * Whether the current time, read as wall-clock time in the given zone, is after the date (or
     * equal to it, with orEqual).
     */
    public static boolean after(String timeZone, Date date, boolean orEqual) {
        long now = nowIn(timeZone);
        return now > date.getTime() || orEqual && now == date.getTime();
    }

    /**
     * Whether the current time, read as wall-clock time in the given zone, is before the date (or
     * equal to it, with orEqual).
     */
    public static boolean before(String timeZone, Date date, boolean orEqual) {
        long now = nowIn(timeZone);
        return now < date.getTime() || orEqual && now == date.getTime();
    }

    /**
     * The time a timeline message was posted (postedAt in milliseconds): the time alone when it is
     * today, else the day and the time. With useTimeZone in the given zone, else the device's.
     */
    public static String getTimeLineDate(Context context, String timeZone, long postedAt, boolean useTimeZone, String language) {
        TimeZone zone = useTimeZone ? getZone(timeZone) : TimeZone.getDefault();
        Calendar posted = Calendar.getInstance(zone);
        posted.setTimeInMillis(postedAt);
        Calendar today = Calendar.getInstance(zone);
        boolean sameDay = posted.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && posted.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        SimpleDateFormat format = new SimpleDateFormat(sameDay ? time : "d MMM, " + time, new Locale(language));
        format.setTimeZone(zone);
        return format.format(posted.getTime());
    }

    private static SimpleDateFormat withZone(String pattern, String timeZone, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(getZone(timeZone));
        return format;
    }

    private static TimeZone getZone(String timeZone) {
        return TextUtils.isEmpty(timeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    }

    /**
     * Now as a date whose device-zone wall clock shows the wall clock of the given zone, so that
     * it compares with database dates written in that zone.
     */
    private static long nowIn(String timeZone) {
        long now = System.currentTimeMillis();
        return now + getZone(timeZone).getOffset(now) - TimeZone.getDefault().getOffset(now);
    }
}
