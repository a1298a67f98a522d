/*
 * The operations a started SDK offers to the tracker: start, deeplink and attribution requests,
 * reading the device id and attribution, feeding session state and watched values, and shutdown.
 */
package sdk.tracker.facade.engine.internal;

import androidx.annotation.NonNull;

import app.deeplink.DeeplinkListener;
import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.facade.attribution.AttributionListener;
import sdk.tracker.facade.attribution.AttributionResult;

/**
 * The started SDK. Tracker calls the setters and requests on the executor.
 */
public interface SdkController
{
	@NonNull
	ExecutorService getExecutor();

	/**
	 * Loads the profile in the background; nothing is sent before that load finishes.
	 */
	void start();

	/**
	 * An empty link asks for a deferred deeplink instead of a standard one.
	 */
	void processDeeplink(@NonNull String link, long delayMillis, @NonNull DeeplinkListener listener);

	void requestAttribution(@NonNull AttributionListener listener);

	/**
	 * May block the caller for up to ten seconds while the profile loads.
	 */
	@NonNull
	String getDeviceId();

	@NonNull
	AttributionResult getInstallAttribution();

	void setActiveState(boolean activeState);

	void setInstallWatchedValues(@NonNull JsonObject values);

	void setPushNotificationsWatchedValues(@NonNull JsonObject values);

	/**
	 * Ends the SDK; with deleteData true the stored profile is erased as well.
	 */
	void shutdown(boolean deleteData);
}
