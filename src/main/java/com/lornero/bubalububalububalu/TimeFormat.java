/*
 * Formats a playback time given in ms; a negative time counts as zero and leftover ms are dropped.
 */
package com.lornero.bubalububalububalu;

import java.util.Locale;

/** Playback times as "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormat {
    private TimeFormat() { }

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 65000 ms
        // gives "1:05".
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
