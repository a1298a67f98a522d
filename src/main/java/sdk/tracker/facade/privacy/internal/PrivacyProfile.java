/*
 * A named privacy profile: an on/off flag plus the payload names and keys it covers.
 */
package sdk.tracker.facade.privacy.internal;

import androidx.annotation.NonNull;

/**
 * While enabled, its keys are left out of every payload and its payload types are not sent.
 */
public interface PrivacyProfile
{
	@NonNull
	String getName();

	boolean isEnabled();

	@NonNull
	String[] getPayloadNames();

	@NonNull
	String[] getKeys();
}
