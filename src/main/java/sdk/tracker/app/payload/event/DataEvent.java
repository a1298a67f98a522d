/*
 * Describes a payload whose JSON body can still be added to, and which is then sent synchronously.
 * The attempt number and the timeout come from the caller.
 */
package sdk.tracker.app.payload.event;

import android.content.Context;

import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.network.response.NetworkResponse;

public interface DataEvent {
    /**
     * The JSON body, which the sender may still add to.
     */
    JsonObject getData();

    /**
     * Sends the body and waits for the answer, on the calling thread.
     */
    NetworkResponse transmit(Context context, int attempt, long timeoutMillis);
}
