package com.obmerel.ranatbasem;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on. Example: 61000
     * gives "1:01" and 3600000 gives "1:00:00". Parts of a second are dropped.
     */
    public static String formatTime( int ms ) {
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = ( totalSeconds / 60 ) % 60;
        int seconds = totalSeconds % 60;

        if ( hours > 0 ) {
            return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds );
        }
        return String.format( Locale.US, "%d:%02d", minutes, seconds );
    }
}
