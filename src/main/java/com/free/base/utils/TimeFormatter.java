/*
 * Formats a count of seconds as a clock string, showing hours only from one hour up.
 */
package com.free.base.utils;

import android.text.format.DateUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {
    public static String formatDuration(long seconds) {
        // The threshold is 3600 seconds: 3725 gives '01:02:05' and 125 gives '02:05'. Hours do not
        // wrap at 24, so 90000 gives '25:00:00'.
        if (seconds >= DateUtils.HOUR_IN_MILLIS / DateUtils.SECOND_IN_MILLIS) {
            return String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(seconds),
                    TimeUnit.SECONDS.toMinutes(seconds) % TimeUnit.HOURS.toMinutes(1),
                    seconds % TimeUnit.MINUTES.toSeconds(1));
        } else {
            return String.format(Locale.US, "%02d:%02d",
                    TimeUnit.SECONDS.toMinutes(seconds) % TimeUnit.HOURS.toMinutes(
                            1), seconds % TimeUnit.MINUTES.toSeconds(1));
        }
    }
}
