/*
 * The callback through which a host receives the install attribution once it has been retrieved.
 */
package sdk.tracker.facade.attribution;

import androidx.annotation.NonNull;

/**
 * Receives the install attribution; the host's listener is called on the main thread.
 */
public interface AttributionListener
{
	void onAttributionResult(@NonNull AttributionResult attributionResult);
}
