/*
 * Parses a string as a Boolean: "true" or "false" in any letter case gives that value, and
 * anything else gives the caller's fallback.
 */
package sdk.tracker.core.util.internal;

public final class BooleanHelper {

    public static Boolean toBoolean(String value, Boolean fallback) {
        // A null value fails both equalsIgnoreCase checks, so null input also returns the
        // fallback. For example "TRUE" gives true and "yes" gives the fallback.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? Boolean.FALSE : fallback;
    }
}
