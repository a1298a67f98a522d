/*
 * Converts a JSON array of typed items into one object keyed by each item's "type", merging the
 * "data" objects of all items that share a type.
 */
package sdk.tracker.facade.data.internal.transaction;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;

public final class TransactionCodec
{
	/**
	 * Gathers each {"type", "data"} item into one object of data by payload name. Items without
	 * a type or data object are skipped.
	 */
	@NonNull
	public static JsonObject fromJsonArray(@NonNull final JSONArray items)
	{
		final JsonObject transactions = JsonHelper.build();

		// Items are handled in array order. Two items {"type":"a","data":{"x":1}} and
		// {"type":"a","data":{"y":2}} both land in the single object under "a".
		for(int i = 0; i < items.length(); i++) {
			final JSONObject item = items.optJSONObject(i);
			// A slot that is not a JSON object gives a null item, and data stays null.
			final JSONObject data = item != null ? item.optJSONObject("data") : null;

			// Checking data first matters: when item is null, data is null too, so the optString
			// call on item is never reached.
			if(data == null || item.optString("type").isEmpty()) {
				continue;
			}

			// Starts from whatever is already gathered under this type, so earlier items of the
			// same type are kept and the new data is added to them.
			final JsonObject merged = transactions.getJsonObject(item.optString("type"), true);
			merged.putAll(new JsonObject(data));
			transactions.setJsonObject(item.optString("type"), merged);
		}

		return transactions;
	}
}
