/*
 * Carries the outcome of one send: whether it counts as a success, and the parsed body, which may
 * hold an answer even when success is false.
 */
package sdk.tracker.core.network.response;

import sdk.tracker.core.json.model.JsonValue;

public final class NetworkResponse {

    public final boolean success;
    public final JsonValue data;

    public NetworkResponse(boolean success, JsonValue data) {
        this.success = success;
        this.data = data;
    }

    public static NetworkResponse build(boolean success, JsonValue data) {
        return new NetworkResponse(success, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public JsonValue getData() {
        return data;
    }
}
