/*
 * Builds a payload body holding its action name, start time, launch count and time, then posts it
 * with HttpURLConnection and turns the reply into a NetworkResponse. The body is one shared
 * JsonObject, so callers may add fields between build and transmit. transmit merges the type's
 * transaction data in before writing.
 */
package sdk.tracker.app.payload.event;

import android.content.Context;
import android.net.Uri;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.json.model.JsonValue;
import sdk.tracker.core.log.api.Logger;
import sdk.tracker.core.network.response.NetworkResponse;

public final class DataEvents implements DataEvent {

    public static final Logger LOGGER = LogManager.getInstance().buildClassLogger("Tracker", "DataEvents");

    public final DataManager type;
    public final Uri url;
    public final JsonObject data;

    public DataEvents(DataManager type, Uri url, JsonObject data) {
        this.type = type;
        this.url = url;
        this.data = data;
    }

    /**
     * startCount is stored as a long under launch_count; both times are stored as given, in
     * whatever unit the caller used.
     */
    public static DataEvent build(DataManager type, long startTimeMillis, int startCount, long timeMillis, Uri url) {
        JsonObject data = JsonHelper.build();
        data.setString("action", type.payloadName);
        data.setLong("sdk_start_time", startTimeMillis);
        data.setLong("launch_count", startCount);
        data.setLong("time", timeMillis);
        return new DataEvents(type, url, data);
    }

    @Override
    public JsonObject getData() {
        return data;
    }

    /**
     * A failure to connect, an HTTP error or an answer that is not JSON gives an unsuccessful
     * response.
     */
    @Override
    public NetworkResponse transmit(Context context, int attempt, long timeoutMillis) {
        // Merges on every call, so a retry sends the latest transaction data, and a transaction
        // key overrides the same key already in the body.
        type.addTransactionData(data);
        LOGGER.trace("Sending " + type.payloadName + ", attempt " + attempt + ", to " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Connecting and reading each get the whole timeout, not a share of it.
            connection.setConnectTimeout((int) timeoutMillis);
            connection.setReadTimeout((int) timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Codes of 400 and above carry their body on the error stream; that stream may be
            // null, which the loop below reads as an empty body.
            try (InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1, keeping the whole reply in memory.
                for (int read; input != null && (read = input.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, read);
                }
            }
            // An empty reply makes nextValue throw, so the catch reports failure even for a 2xx
            // code; other text gives whatever value the tokener reads first, possibly a plain
            // string.
            JsonValue value = JsonValue.create(new JSONTokener(answer.toString("UTF-8")).nextValue());
            // Only 2xx counts as success; a 4xx or 5xx with a body still returns that body, marked
            // unsuccessful, so callers can read the service's error answer.
            return NetworkResponse.build(code >= 200 && code < 300, value);
        } catch (Exception exception) {
            LOGGER.debug("Sending " + type.payloadName + " failed: " + exception);
            // Every exception ends here with a null value; getData is still non-null, and
            // asJsonObject on it gives an empty object.
            return NetworkResponse.build(false, JsonValue.create(null));
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
