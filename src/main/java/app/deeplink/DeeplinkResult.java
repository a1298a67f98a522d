/*
 * Wraps a deeplink's raw JSON together with its resolved destination, which is also written back
 * into that JSON under "destination". create accepts null data. toJson builds a new object on each
 * call, holding the destination and the raw data nested under "raw".
 */
package app.deeplink;

import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;

import org.json.JSONObject;

public final class DeeplinkResult implements Deeplink {

    public final JsonObject data;

    public final String destination;

    public DeeplinkResult() {
        this.destination = "";
        this.data = JsonHelper.build();
        this.data.setString("destination", "");
    }

    /**
     * Takes the destination from data, or the fallback if data has none, and writes it back into
     * data, which is kept rather than copied. For example, {} with fallback "/promo" gives
     * destination "/promo" and data {"destination":"/promo"}.
     */
    public DeeplinkResult(JsonObject data, String fallbackDestination) {
        this.destination = data.getString("destination", fallbackDestination);
        data.setString("destination", this.destination);
        this.data = data;
    }

    public static Deeplink create(JsonObject data, String fallbackDestination) {
        if (data != null) {
            return new DeeplinkResult(data, fallbackDestination);
        }
        return new DeeplinkResult(JsonHelper.build(), fallbackDestination);
    }

    public static Deeplink empty() {
        return new DeeplinkResult();
    }

    @Override
    public JSONObject toJson() {
        JsonObject result = JsonHelper.build();
        result.setString("destination", this.destination);
        result.setJsonObject("raw", this.data);
        return result.toJSONObject();
    }

    @Override
    public String getDestination() {
        return this.destination;
    }
}
