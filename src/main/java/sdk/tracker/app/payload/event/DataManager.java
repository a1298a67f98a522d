/*
 * Names each payload type by the action string it sends, and keeps two pieces of process-wide
 * state shared by all types: the URL source and a map of extra data per payload name. getUrl and
 * addTransactionData read that state as each payload is sent, while setWrapper, addTransactions
 * and reset change it.
 */
package sdk.tracker.app.payload.event;

import android.net.Uri;

import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.facade.network.url.JsonWrapper;

/**
 * The payload types. The URLs and added data set by the advanced instructions are shared by all.
 */
public enum DataManager {
    Init("init"),
    GetAttribution("get_attribution"),
    Smartlink("smartlink"),
    Click("click"),
    Session("session"),
    Update("update"),
    PushNotifications("push_notifications");

    /**
     * Volatile so a wrapper set on one thread is seen by senders on others; getUrl copies it to a
     * local before using it.
     */
    public static volatile JsonWrapper wrapper = null;

    // Data by payload name, added to every payload of that type before it is sent.
    public static final JsonObject TRANSACTIONS = JsonHelper.build();

    public final String payloadName;

    DataManager(String payloadName) {
        this.payloadName = payloadName;
    }

    /**
     * The URL from the "urls" instruction, else a host that never resolves: the service's address
     * comes from the app.
     */
    public Uri getUrl() {
        JsonWrapper current = wrapper;
        Uri url = current != null ? current.getUrl(payloadName) : null;
        return url != null ? url : Uri.parse("https://tracker.invalid/" + payloadName);
    }

    public void addTransactionData(JsonObject data) {
        synchronized (TRANSACTIONS) {
            // Locks the shared map so a concurrent addTransactions cannot change it mid-merge; a
            // type with no entry merges an empty object.
            data.putAll(TRANSACTIONS.getJsonObject(payloadName, true));
        }
    }

    public static void setWrapper(JsonWrapper urls) {
        wrapper = urls;
    }

    public static void addTransactions(JsonObject transactions) {
        synchronized (TRANSACTIONS) {
            for (DataManager type : values()) {
                // Only object values are taken: a missing or non-object entry is skipped, and keys
                // naming no type are ignored.
                JsonObject data = transactions.getJsonObject(type.payloadName, false);
                if (data != null) {
                    // New keys win over stored ones, so {"a":1} then {"a":2} leaves a at 2;
                    // setting the object back also creates the entry the first time.
                    JsonObject merged = TRANSACTIONS.getJsonObject(type.payloadName, true);
                    merged.putAll(data);
                    TRANSACTIONS.setJsonObject(type.payloadName, merged);
                }
            }
        }
    }

    public static void reset() {
        wrapper = null;
        synchronized (TRANSACTIONS) {
            for (DataManager type : values()) {
                // A null value removes the entry, so every type is left with no added data.
                TRANSACTIONS.set(type.payloadName, null);
            }
        }
    }
}
