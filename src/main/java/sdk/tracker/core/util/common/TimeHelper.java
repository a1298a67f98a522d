/*
 * Converts between seconds and milliseconds and reads the wall clock and uptime.
 */
package sdk.tracker.core.util.common;

import android.os.SystemClock;

public final class TimeHelper {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    public static long secondsToMillis(double seconds) {
        // Rounds to the nearest millisecond, so 0.2504 seconds gives 250.
        return Math.round(seconds * 1000);
    }

    public static double millisToSeconds(long millis) {
        return millis / 1000.0;
    }

    public static double secondsSince(long millis) {
        // Based on wall-clock time, so millis must come from now(), not from uptimeMillis.
        return millisToSeconds(now() - millis);
    }

    public static long toSecondsLong(long millis) {
        // Truncates, so 1999 ms gives 1.
        return millis / 1000;
    }
}
