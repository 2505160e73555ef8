/*
 * Turns milliseconds into minutes and seconds, dropping any part second; minutes never wrap into
 * hours, so 3,725,000 ms gives "62:05".
 */
package com.zenneTix.molek;

import java.util.Locale;

/**
 * Formats playback positions, given in milliseconds, for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", for example 75000 gives "1:15". Negative positions give "0:00".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
