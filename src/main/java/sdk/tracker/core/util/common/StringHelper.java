/*
 * Treats null and whitespace-only text alike when choosing fallbacks for strings and URIs.
 */
package sdk.tracker.core.util.common;

import android.net.Uri;

public final class StringHelper {

    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static <T> T coalesce(T first, T second) {
        return first != null ? first : second;
    }

    /**
     * A url without a scheme cannot be sent, so it gives the fallback.
     */
    public static Uri optUri(String value, Uri fallback) {
        Uri uri = isNullOrBlank(value) ? null : Uri.parse(value.trim());
        return uri != null && uri.getScheme() != null ? uri : fallback;
    }

    public static String optString(String value, String fallback) {
        // Unlike optUri, the kept value is returned untrimmed.
        return isNullOrBlank(value) ? fallback : value;
    }
}
