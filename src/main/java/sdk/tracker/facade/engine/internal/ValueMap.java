/*
 * A bounded, insertion-ordered map of names to raw JSON values, where the first value stored under
 * a name stays. Every method locks the map, and toJson copies the entries into a new JSON object.
 */
package sdk.tracker.facade.engine.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.json.model.JsonValue;

/**
 * Named values with a bounded count and name length; the first value of a name stays.
 */
public final class ValueMap
{
	@NonNull private final Map<String, Object> values = new LinkedHashMap<>();
	private final int maxCount;
	private final int maxNameLength;

	public ValueMap(final int maxCount, final int maxNameLength)
	{
		this.maxCount = maxCount;
		this.maxNameLength = maxNameLength;
	}

	public synchronized boolean put(@NonNull final String name, @Nullable final JsonValue value)
	{
		// Refuses a null value, an over-long name, a full map and a name already present. With
		// maxCount 2, putting "a" then "b" succeeds, and "c" then returns false.
		if(value == null || name.length() > maxNameLength || values.size() >= maxCount || values.containsKey(name)) {
			return false;
		}

		// Only the raw value inside the JsonValue is kept.
		values.put(name, value.value);
		return true;
	}

	@NonNull
	public synchronized JsonObject toJson()
	{
		final JsonObject json = JsonHelper.build();

		// Entries come out in the order they were first put.
		for(final Map.Entry<String, Object> entry : values.entrySet()) {
			json.set(entry.getKey(), entry.getValue());
		}

		return json;
	}

	public synchronized void clear()
	{
		// Frees room again, so names refused earlier because the map was full can be put now.
		values.clear();
	}
}
