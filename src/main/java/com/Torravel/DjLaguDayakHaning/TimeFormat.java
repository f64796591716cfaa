/*
 * Formats a millisecond count as m:ss, or as h:mm:ss from one hour up; negative input clamps to
 * 0:00, and 3725000 ms gives 1:02:05.
 */
package com.Torravel.DjLaguDayakHaning;

import java.util.Locale;

/**
 * Track positions and durations as "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormat {

    private TimeFormat() {}

    static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 ms shows as 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
