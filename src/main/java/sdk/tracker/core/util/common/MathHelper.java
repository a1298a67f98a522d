/*
 * Limits a value to a range: clamp(5, 10, 20) gives 10 and clamp(25, 10, 20) gives 20.
 */
package sdk.tracker.core.util.common;

public final class MathHelper {

    /**
     * The lower bound wins when the bounds cross.
     */
    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
