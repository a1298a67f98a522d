/*
 * Contract for an install record that renders itself as JSON.
 */
package app.deeplink.job;

import sdk.tracker.core.json.model.JsonObject;

public interface InstallPayload {
    JsonObject toJson();
}
