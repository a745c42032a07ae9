/*
 * Turns millisecond timestamps into spans of a caller-chosen unit and formats them as text.
 * Division is integer division, so partial units are dropped toward zero: a span of 1999 ms with
 * unit 1000 gives 1, and -1999 ms gives -1.
 */
package com.free.base.helper.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time spans in a unit given in milliseconds (1000 = seconds, 86400000 = days).
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * (now - millis) / unit.
     */
    public static long getTimeSpanByNow(long millis, int unit) {
        return getTimeSpan(System.currentTimeMillis(), millis, unit);
    }

    /**
     * (millis1 - millis2) / unit.
     */
    public static long getTimeSpan(long millis1, long millis2, int unit) {
        // A unit of 0 throws ArithmeticException.
        return (millis1 - millis2) / unit;
    }

    public static long millisToUnit(long millis, int unit) {
        return millis / unit;
    }

    public static String formatMillis(long millis) {
        // A new formatter is made on each call, in the device's default locale and time zone.
        return formatMillis(millis, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
    }

    public static String formatMillis(long millis, DateFormat format) {
        return format.format(new Date(millis));
    }
}
