package com.valvotia.mp3;

import java.util.Locale;

/**
 * Formats playback times for the screens' time labels and seek bar. The screens write "0:00" themselves
 * for an unknown time, so format(0) gives exactly that; an hour or more adds an hours field.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
