/*
 * Build details and wrapper settings for the tracker; the wrapper fields can be set, read together
 * as one JSON object, and reset.
 */
package sdk.tracker.facade.engine.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.tracker.core.json.model.JsonObject;

public interface Settings
{
	@NonNull
	String getSdkVersion();

	@NonNull
	String getBuildDate();

	void setWrapperName(@Nullable String name);

	void setWrapperVersion(@Nullable String version);

	void setWrapperBuildDate(@Nullable String buildDate);

	// The wrapper's name, version and build date; empty when none was set
	@NonNull
	JsonObject getWrapperInfo();

	/**
	 * Clears the wrapper fields only; the SDK version and build date do not change.
	 */
	void reset();
}
