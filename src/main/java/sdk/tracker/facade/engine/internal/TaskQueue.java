/*
 * The host's settings: LAT, sleep, privacy profiles, identity links and custom device identifiers,
 * plus the listener a started SDK registers to hear of changes.
 */
package sdk.tracker.facade.engine.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import sdk.tracker.facade.privacy.internal.PrivacyProfile;

/**
 * What the host sets before or after start. A started SDK is told of each change.
 */
public interface TaskQueue
{
	void setLatEnabled(boolean latEnabled);

	boolean isLatEnabled();

	/**
	 * While sleep is true a started SDK sends nothing and its queued events wait.
	 */
	void setSleep(boolean sleep);

	boolean isSleep();

	void registerPrivacyProfile(@NonNull PrivacyProfile privacyProfile);

	/**
	 * Works by name, so a state may be set before the profile with that name is registered.
	 */
	void setPrivacyProfileEnabled(@NonNull String name, boolean enabled);

	@NonNull
	List<PrivacyProfile> getEnabledPrivacyProfiles();

	@NonNull
	ValueMap getIdentityLinks();

	@NonNull
	ValueMap getCustomDeviceIdentifiers();

	// Run on the executor after each change; null when no SDK is started
	void setChangeListener(@Nullable Runnable listener);

	void reset();
}
