package sdk.tracker.facade.engine.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.facade.privacy.internal.PrivacyProfile;

/**
 * Holds the host's settings under this object's lock. Each setter updates its value, leaves the
 * lock, then calls changed, which posts the registered listener to the executor. The two value
 * maps lock themselves and do not trigger changed. reset clears everything, the listener included.
 */
public final class TaskQueueFactory implements TaskQueue
{
	@NonNull private final ExecutorService executor;
	@NonNull private final ValueMap identityLinks;
	@NonNull private final ValueMap customDeviceIdentifiers;
	@NonNull private final Map<String, PrivacyProfile> privacyProfiles = new LinkedHashMap<>();
	// States set by name, which may come before the profile is registered
	@NonNull private final Map<String, Boolean> privacyProfileStates = new HashMap<>();
	private boolean latEnabled = false;
	private boolean sleep = false;
	@Nullable private Runnable listener = null;

	/**
	 * Both maps share the same limits on entry count and name length.
	 */
	public TaskQueueFactory(@NonNull final ExecutorService executor, final int maxCount, final int maxNameLength)
	{
		this.executor = executor;
		this.identityLinks = new ValueMap(maxCount, maxNameLength);
		this.customDeviceIdentifiers = new ValueMap(maxCount, maxNameLength);
	}

	@NonNull
	public static TaskQueue create(@NonNull final ExecutorService executor, final int maxCount, final int maxNameLength)
	{
		return new TaskQueueFactory(executor, maxCount, maxNameLength);
	}

	private synchronized void changed()
	{
		if(listener != null) {
			// Posted, not run inline, so the caller's thread never runs the SDK's update. With no
			// listener set, a change is only stored.
			executor.execute(listener);
		}
	}

	@Override
	public void setLatEnabled(final boolean latEnabled)
	{
		synchronized(this) {
			this.latEnabled = latEnabled;
		}
		changed();
	}

	@Override
	public synchronized boolean isLatEnabled()
	{
		return latEnabled;
	}

	@Override
	public void setSleep(final boolean sleep)
	{
		synchronized(this) {
			this.sleep = sleep;
		}
		changed();
	}

	@Override
	public synchronized boolean isSleep()
	{
		return sleep;
	}

	@Override
	public void registerPrivacyProfile(@NonNull final PrivacyProfile privacyProfile)
	{
		synchronized(this) {
			// LinkedHashMap keeps registration order; registering a name again replaces the
			// profile but keeps its place.
			privacyProfiles.put(privacyProfile.getName(), privacyProfile);
		}
		changed();
	}

	@Override
	public void setPrivacyProfileEnabled(@NonNull final String name, final boolean enabled)
	{
		synchronized(this) {
			// Kept apart from the profiles, so a state survives when its profile is registered
			// again.
			privacyProfileStates.put(name, enabled);
		}
		changed();
	}

	@NonNull
	@Override
	public synchronized List<PrivacyProfile> getEnabledPrivacyProfiles()
	{
		final List<PrivacyProfile> enabled = new ArrayList<>();

		for(final PrivacyProfile profile : privacyProfiles.values()) {
			final Boolean state = privacyProfileStates.get(profile.getName());

			// An explicit state wins over the profile's own default. A profile enabled by default
			// but set false by name is left out.
			if(state != null ? state : profile.isEnabled()) {
				enabled.add(profile);
			}
		}

		return enabled;
	}

	@NonNull
	@Override
	public ValueMap getIdentityLinks()
	{
		// Returns the live map, not a copy; its changes do not call the change listener.
		return identityLinks;
	}

	@NonNull
	@Override
	public ValueMap getCustomDeviceIdentifiers()
	{
		return customDeviceIdentifiers;
	}

	@Override
	public synchronized void setChangeListener(@Nullable final Runnable listener)
	{
		// Only stores the listener; nothing runs until the next change.
		this.listener = listener;
	}

	@Override
	public synchronized void reset()
	{
		identityLinks.clear();
		customDeviceIdentifiers.clear();
		privacyProfiles.clear();
		privacyProfileStates.clear();
		latEnabled = false;
		sleep = false;
		// Dropping the listener means changes after a reset reach no started SDK until a new
		// listener is set.
		listener = null;
	}
}
