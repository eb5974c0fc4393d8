package com.mivorio.dev794332.app1017675;

import java.util.Locale;

/**
 * Formats a track time for the player's time labels.
 */
public class TimeFormatter {

    /**
     * millis as "m:ss", or "h:mm:ss" from one hour on; for example 65000 gives "1:05".
     */
    public static String format(int millis) {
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
