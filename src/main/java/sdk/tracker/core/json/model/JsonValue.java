/*
 * Holds any value from a parsed answer, possibly null, and reads it as an object when it is one.
 */
package sdk.tracker.core.json.model;

import org.json.JSONObject;

/**
 * One JSON value: an object, array, string, number or boolean.
 */
public final class JsonValue {

    public final Object value;

    public JsonValue(Object value) {
        this.value = value;
    }

    public static JsonValue create(Object value) {
        return new JsonValue(value);
    }

    public JsonObject asJsonObject() {
        // Anything else, including null or an array, gives a new empty object.
        return value instanceof JSONObject ? new JsonObject((JSONObject) value) : JsonHelper.build();
    }
}
