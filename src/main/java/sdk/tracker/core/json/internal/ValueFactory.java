/*
 * Turns optional text into JSON values, trimming it, so that blank text yields null.
 */
package sdk.tracker.core.json.internal;

import sdk.tracker.core.json.model.JsonValue;
import sdk.tracker.core.util.common.StringHelper;

/**
 * Null for a blank value, which the value maps then refuse.
 */
public final class ValueFactory {

    public static JsonValue forIdentityLink(String value) {
        return trimmed(value);
    }

    public static JsonValue forCustomIdentifier(String value) {
        return trimmed(value);
    }

    private static JsonValue trimmed(String value) {
        // For example, "  abc " gives "abc", while "   " or null gives null.
        return StringHelper.isNullOrBlank(value) ? null : JsonValue.create(value.trim());
    }
}
