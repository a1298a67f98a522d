package app.deeplink;

import org.json.JSONObject;

/**
 * The result handed to DeeplinkListener when a deeplink job completes.
 */
public interface Deeplink {

    /**
     * Retrieve the destination of the deeplink.
     * It can be an empty string if the SDK fails to
     * find the original destination, or if there
     * was an issue.
     *
     * @return The destination of the deeplink
     */
    String getDestination();

    JSONObject toJson();
}
