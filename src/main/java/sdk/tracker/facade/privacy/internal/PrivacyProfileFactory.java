/*
 * Holds the four values of a PrivacyProfile in final fields. create() is the static entry point
 * and only calls the constructor.
 */
package sdk.tracker.facade.privacy.internal;

import androidx.annotation.NonNull;

public final class PrivacyProfileFactory implements PrivacyProfile
{
	@NonNull private final String name;
	/**
	 * The field is final, so turning a profile on or off means building a new one.
	 */
	private final boolean enabled;
	@NonNull private final String[] payloadNames;
	@NonNull private final String[] keys;

	public PrivacyProfileFactory(@NonNull final String name, final boolean enabled,
								 @NonNull final String[] payloadNames, @NonNull final String[] keys)
	{
		this.name = name;
		this.enabled = enabled;
		// The arrays are stored and later returned as given, with no copy. Changing them after
		// create changes this profile.
		this.payloadNames = payloadNames;
		this.keys = keys;
	}

	@NonNull
	public static PrivacyProfile create(@NonNull final String name, final boolean enabled,
										@NonNull final String[] payloadNames, @NonNull final String[] keys)
	{
		return new PrivacyProfileFactory(name, enabled, payloadNames, keys);
	}

	@NonNull
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@NonNull
	@Override
	public String[] getPayloadNames()
	{
		return payloadNames;
	}

	@NonNull
	@Override
	public String[] getKeys()
	{
		return keys;
	}
}
