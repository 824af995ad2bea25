package com.galribex.azanaudiomp3;

import java.util.Locale;

/**
 * Formats a playback position or duration given in milliseconds.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour and "h:mm:ss" from an hour on; parts of a second are dropped. Examples:
     * 65000 gives "1:05", 3725000 gives "1:02:05". A negative value is an unknown time and gives
     * "0:00".
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
