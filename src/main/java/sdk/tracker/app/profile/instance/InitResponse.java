/*
 * Reads the init answer in sections (deeplinks, general and networking), each a view over the same
 * stored JSON with its own defaults. Values given in seconds are converted to milliseconds on the
 * way out. Every getter builds a new wrapper per call and never returns null.
 */
package sdk.tracker.app.profile.instance;

import org.json.JSONArray;

import sdk.tracker.app.prefetch.result.PrefetchResult;
import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.util.common.TimeHelper;

/**
 * The init answer, read with defaults for what the service left out. Times are in seconds.
 */
public final class InitResponse {

    public final JsonObject data;

    public InitResponse(JsonObject data) {
        this.data = data;
    }

    public static InitResponse build(JsonObject data) {
        // A null answer becomes an empty object, so every getter below returns its default.
        return new InitResponse(data != null ? data : JsonHelper.build());
    }

    public Deeplinks getDeeplinks() {
        // A missing or non-object section gives an empty view, whose getters all return defaults.
        return new Deeplinks(data.getJsonObject("deeplinks", true));
    }

    public General getGeneral() {
        return new General(data.getJsonObject("general", true));
    }

    public Networking getNetworking() {
        return new Networking(data.getJsonObject("networking", true));
    }

    public String getCustomDeviceId() {
        return data.getString("custom_device_id", null);
    }

    public static final class Deeplinks {

        public final JsonObject data;

        public Deeplinks(JsonObject data) {
            this.data = data;
        }

        public boolean isAllowDeferred() {
            // Deferred deeplinks are allowed unless the service explicitly sets this to false.
            return data.getBoolean("allow_deferred", true);
        }

        public PrefetchResult getPrefetch() {
            // A missing prefetch object gives an empty one, which hasDeeplink reports as no
            // deeplink.
            return PrefetchResult.build(data.getJsonObject("prefetch", true));
        }

        /**
         * The lower bound of a deeplink's timeout, in milliseconds.
         */
        public long getRemoteTimeout() {
            // A missing value gives 0.25 seconds, which secondsToMillis rounds to 250 ms.
            return TimeHelper.secondsToMillis(data.getDouble("timeout_minimum", 0.25));
        }

        /**
         * The upper bound of a deeplink's timeout, in milliseconds.
         */
        public long getLocalTimeout() {
            // A missing value gives 30 seconds, 30000 ms; a fractional value such as 1.5 gives
            // 1500.
            return TimeHelper.secondsToMillis(data.getDouble("timeout_maximum", 30));
        }
    }

    public static final class General {

        public final JsonObject data;

        public General(JsonObject data) {
            this.data = data;
        }

        public boolean isSdkDisabled() {
            return data.getBoolean("sdk_disabled", false);
        }

        public boolean isDenied(String payloadName) {
            // Reads the org.json array directly; a missing or non-array value denies nothing, and
            // non-string items are compared by their text form.
            JSONArray denied = data.json.optJSONArray("deny_payloads");
            for (int i = 0; denied != null && i < denied.length(); i++) {
                if (payloadName.equals(denied.optString(i))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class Networking {

        public final JsonObject data;

        public Networking(JsonObject data) {
            this.data = data;
        }

        /**
         * In milliseconds.
         */
        public long getRequestTimeout() {
            // A missing value gives 30 seconds, 30000 ms.
            return TimeHelper.secondsToMillis(data.getDouble("request_timeout", 30));
        }
    }
}
