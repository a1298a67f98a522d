/*
 * Wraps the deferred deeplink object from the init answer and reports whether it names a
 * destination.
 */
package sdk.tracker.app.prefetch.result;

import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.util.common.StringHelper;

/**
 * The deferred deeplink that the init answer may carry.
 */
public final class PrefetchResult {

    public final JsonObject deeplink;

    public PrefetchResult(JsonObject deeplink) {
        this.deeplink = deeplink;
    }

    public static PrefetchResult build(JsonObject deeplink) {
        return new PrefetchResult(deeplink);
    }

    public boolean hasDeeplink() {
        // A missing, JSON-null or whitespace-only destination counts as no deeplink.
        return !StringHelper.isNullOrBlank(deeplink.getString("destination", null));
    }

    public JsonObject getDeeplink() {
        return deeplink;
    }
}
