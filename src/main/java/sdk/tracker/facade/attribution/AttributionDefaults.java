/*
 * Gives the attribution result to report before the service has answered: not retrieved, with an
 * empty JSON body.
 */
package sdk.tracker.facade.attribution;

import androidx.annotation.NonNull;

import sdk.tracker.app.attribution.install.AttributionStatus;
import sdk.tracker.core.json.model.JsonHelper;

public final class AttributionDefaults
{
	// The result before any retrieval
	@NonNull
	public static AttributionResult create()
	{
		// Builds a new instance on each call, so callers never share one result object.
		return AttributionStatus.build(false, JsonHelper.build());
	}
}
