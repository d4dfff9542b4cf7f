/*
 * Turns milliseconds into minutes and zero-padded seconds: 125400 gives 2:05, negatives give 0:00,
 * and minutes never wrap.
 */
package com.mivorio.dev844351.app983815;

/**
 * Formats a playback time in milliseconds as m:ss.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
