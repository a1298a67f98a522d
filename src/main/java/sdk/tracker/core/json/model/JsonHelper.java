/*
 * Creates JsonObject wrappers and parses JSON text, leaving each caller to choose whether bad text
 * throws or falls back.
 */
package sdk.tracker.core.json.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {

    public static JsonObject build() {
        return new JsonObject(new JSONObject());
    }

    /**
     * Throws on bad JSON, so that callers can report it.
     */
    public static JsonObject parseObject(String text) throws JSONException {
        return new JsonObject(new JSONObject(text));
    }

    /**
     * With emptyOnError, text that is not a JSON array gives an empty array instead of a throw.
     */
    public static JSONArray parseArray(String text, boolean emptyOnError) throws JSONException {
        try {
            return new JSONArray(text);
        } catch (JSONException exception) {
            if (emptyOnError) {
                // A fresh empty array each time, so the caller may fill it freely.
                return new JSONArray();
            }
            // Rethrows the same exception, so the caller sees the parser's own message.
            throw exception;
        }
    }
}
