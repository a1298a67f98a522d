/*
 * Holds the stored install attribution as a retrieved flag plus the service's raw answer. toJson
 * writes both back out under the keys retrieved and raw.
 */
package sdk.tracker.app.attribution.install;

import org.json.JSONObject;

import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.facade.attribution.AttributionResult;

/**
 * The stored install attribution: the service's answer, with first_install and
 * deferred_deeplink.
 */
public final class AttributionStatus implements AttributionResult {

    public final boolean retrieved;
    public final JsonObject raw;

    public AttributionStatus(boolean retrieved, JsonObject raw) {
        this.retrieved = retrieved;
        this.raw = raw;
    }

    public static AttributionStatus build(boolean retrieved, JsonObject raw) {
        return new AttributionStatus(retrieved, raw);
    }

    @Override
    public boolean isRetrieved() {
        return retrieved;
    }

    public boolean isFirstInstall() {
        // Reads first_install from the raw answer; a missing or unreadable value gives false.
        return raw.getBoolean("first_install", false);
    }

    public JsonObject getRaw() {
        return raw;
    }

    @Override
    public JSONObject toJson() {
        JsonObject result = JsonHelper.build();
        result.setBoolean("retrieved", retrieved);
        // The raw object itself is attached, not a copy, so later changes to raw show in the
        // returned JSON; a null raw leaves the key out.
        result.setJsonObject("raw", raw);
        return result.toJSONObject();
    }
}
