/*
 * Wraps the parsed urls object and turns the entry for one payload name into a Uri each time it is
 * asked for.
 */
package sdk.tracker.facade.network.url;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.util.common.StringHelper;

/**
 * The URL of each payload type by its name, from the "urls" instruction.
 */
public final class JsonWrapper
{
	@NonNull private final JsonObject urls;

	public JsonWrapper(@NonNull final JsonObject urls)
	{
		this.urls = urls;
	}

	@NonNull
	public static JsonWrapper fromJson(@NonNull final JsonObject urls)
	{
		return new JsonWrapper(urls);
	}

	@Nullable
	public Uri getUrl(@NonNull final String payloadName)
	{
		// Null is passed as both fallbacks, so no default URL is ever substituted. Callers must
		// handle the nullable result.
		return StringHelper.optUri(urls.getString(payloadName, null), null);
	}
}
