/*
 * Read-only view of the install attribution: whether the service has answered, and its JSON body.
 */
package sdk.tracker.facade.attribution;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The install attribution as the service gave it.
 */
public interface AttributionResult
{
	// False until the service has answered
	boolean isRetrieved();

	@NonNull
	JSONObject toJson();
}
