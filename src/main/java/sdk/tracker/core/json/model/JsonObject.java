/*
 * Wraps one org.json JSONObject, also reachable directly through json, so that reads take a
 * fallback and writes do not throw. Child wrappers share the underlying objects, so writing to a
 * child changes its parent.
 */
package sdk.tracker.core.json.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSONObject whose getters fall back instead of throwing.
 */
public final class JsonObject {

    public final JSONObject json;

    public JsonObject(JSONObject json) {
        this.json = json;
    }

    public String getString(String key, String fallback) {
        Object value = json.opt(key);
        // JSON null counts as missing; any other value, such as the number 5, is returned as its
        // text "5".
        return value == null || value == JSONObject.NULL ? fallback : value.toString();
    }

    public long getLong(String key, long fallback) {
        // Numbers and numeric strings are converted; anything else gives the fallback.
        return json.optLong(key, fallback);
    }

    public double getDouble(String key, double fallback) {
        return json.optDouble(key, fallback);
    }

    public boolean getBoolean(String key, boolean fallback) {
        // Accepts a boolean or the strings "true" and "false" in any case; anything else gives the
        // fallback.
        return json.optBoolean(key, fallback);
    }

    /**
     * With emptyIfMissing a missing or non-object value gives an empty object, never null.
     */
    public JsonObject getJsonObject(String key, boolean emptyIfMissing) {
        JSONObject value = json.optJSONObject(key);
        if (value != null) {
            return new JsonObject(value);
        }
        // Without emptyIfMissing the caller must handle null.
        return emptyIfMissing ? JsonHelper.build() : null;
    }

    public void setString(String key, String value) {
        set(key, value);
    }

    public void setLong(String key, long value) {
        set(key, value);
    }

    public void setBoolean(String key, boolean value) {
        set(key, value);
    }

    /**
     * Stores the wrapped object itself, not a copy, so later changes to value show in this object.
     */
    public void setJsonObject(String key, JsonObject value) {
        set(key, value != null ? value.json : null);
    }

    /**
     * A null value removes the key.
     */
    public void set(String key, Object value) {
        try {
            // Replaces any existing value under the key.
            json.put(key, value);
        } catch (JSONException exception) {
            // Only a non-finite number is refused; it is left out.
        }
    }

    public void putAll(JsonObject other) {
        // Copies top-level values only, overwriting keys already here; nested objects stay shared
        // with other.
        for (Iterator<String> keys = other.json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            set(key, other.json.opt(key));
        }
    }

    public JSONObject toJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
