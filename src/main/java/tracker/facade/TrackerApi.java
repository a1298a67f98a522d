package tracker.facade;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.tracker.facade.attribution.AttributionListener;
import sdk.tracker.facade.attribution.AttributionResult;
import app.deeplink.DeeplinkListener;
import sdk.tracker.facade.log.LogLevel;

/**
 * An interface outlining the base API for {@link Tracker}
 */
public interface TrackerApi
{
	/**
	 * Enables or disables Limited Ad Tracking (LAT).
	 *
	 * @param isLimitAdTrackingEnabled true to enable
	 */
	void setLatEnabled(boolean isLimitAdTrackingEnabled);

	/**
	 * Returns the device id, or an empty string if the SDK is not started or the call fails.
	 *
	 * @return Device Id
	 */
	@NonNull
	String getDeviceId();

	/**
	 * Returns the install attribution result, or a default result if the SDK is not started or
	 * the call fails.
	 *
	 * @return {@link AttributionResult} result
	 */
	@NonNull
	AttributionResult getInstallAttribution();

	/**
	 * Returns a boolean indicating if the SDK is started.
	 *
	 * @return Start state of the SDK.
	 */
	boolean isStarted();

	/**
	 * Queues an attribution request which is passed to the SDK once it is started.
	 * <p>
	 * A null listener is rejected.
	 *
	 * @param attributionListener the {@link AttributionListener}
	 */
	void requestInstallAttribution(@NonNull AttributionListener attributionListener);

	/**
	 * Sets the state of a privacy profile. Names starting with an underscore are reserved.
	 *
	 * @param profileName The name of the privacy profile to set.
	 * @param state       The state to set the privacy profile.
	 */
	void setPrivacyProfileEnabled(@NonNull String profileName, boolean state);

	/**
	 * Sets the sleep state of the SDK.
	 *
	 * @param sleeping The sleep state.
	 */
	void sleep(boolean sleeping);

	/**
	 * Shuts down the SDK and resets the tracker state.
	 *
	 * @param context application context
	 * @param delete  set to true to also delete the stored data
	 */
	void shutdown(@NonNull Context context, boolean delete);

	/**
	 * Registers an identity link with the given name and value.
	 *
	 * @param name  the name to register
	 * @param value the value to register
	 */
	void registerIdentityLink(@NonNull String name, @NonNull String value);

	/**
	 * Sets the current log level.
	 *
	 * @param logLevel the log level
	 */
	void setLogLevel(@Nullable LogLevel logLevel);

	/**
	 * Starts the SDK with the given app GUID.
	 *
	 * @param context        the application context
	 * @param kochavaAppGuid the app GUID
	 */
	void startWithAppGuid(@Nullable Context context, @Nullable String kochavaAppGuid);

	/**
	 * Queues a deeplink to be processed by the SDK and returns the results via the provided
	 * {@link DeeplinkListener}.
	 *
	 * @param deeplink                  the deeplink or null
	 * @param maxProcessingTimeSec      the maximum processing time in seconds
	 * @param processedDeeplinkListener the {@link DeeplinkListener} or null
	 */
	void processDeeplink(@Nullable String deeplink, double maxProcessingTimeSec,
						 @Nullable DeeplinkListener processedDeeplinkListener);

	/**
	 * Starts the SDK with the given partner name instead of an app GUID.
	 *
	 * @param context         the application context
	 * @param partnerName     the partner name
	 */
	void startWithPartnerName(@Nullable Context context, @Nullable String partnerName);

	/**
	 * Sets the Instant App GUID used by the next start.
	 *
	 * @param kochavaInstantAppGuid The Instant App Guid or null.
	 */
	void enableInstantApps(@Nullable String kochavaInstantAppGuid);

	/**
	 * Executes an advanced instruction.
	 * <p>
	 * Supported instructions are "wrapper" (ignored once the SDK is started), "urls",
	 * "instant_app", "networking_transactions", "state_active", "install_watched_values" and
	 * "push_notifications_watched_values". Unknown names are ignored.
	 *
	 * @param instructionName     The instruction name.
	 * @param instructionArgument An optional serialized argument.
	 */
	void executeAdvancedInstruction(@Nullable String instructionName, @Nullable String instructionArgument);

	/**
	 * Same as {@link #processDeeplink} with a maximum processing time of 10 seconds.
	 *
	 * @param deeplink                  the deeplink or null
	 * @param processedDeeplinkListener the {@link DeeplinkListener} or null
	 */
	void processDeeplinkWithDefaultDelay(@Nullable String deeplink,
										 @Nullable DeeplinkListener processedDeeplinkListener);

	/**
	 * Adds a custom device identifier.
	 *
	 * @param name  the identifier name
	 * @param value the identifier value
	 */
	void registerCustomDeviceIdentifier(@Nullable String name, @Nullable String value);

	/**
	 * Registers a privacy profile with the given parameters.
	 *
	 * @param name        the profile name.
	 * @param privacyKeys the array of privacy keys to associate with the profile.
	 */
	void registerPrivacyProfile(@Nullable final String name, @Nullable final String[] privacyKeys);
}
