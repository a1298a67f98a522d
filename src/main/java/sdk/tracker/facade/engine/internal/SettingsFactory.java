/*
 * Keeps the wrapper name, version and build date under this object's lock and returns fixed build
 * details. getWrapperInfo builds a new JSON object on each call, so callers get a snapshot rather
 * than a live view, and reset returns all three fields to null.
 */
package sdk.tracker.facade.engine.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;

public final class SettingsFactory implements Settings
{
	@Nullable private String wrapperName = null;
	@Nullable private String wrapperVersion = null;
	@Nullable private String wrapperBuildDate = null;

	@NonNull
	public static Settings create()
	{
		return new SettingsFactory();
	}

	@NonNull
	@Override
	public String getSdkVersion()
	{
		// A fixed string, the same on every call.
		return "4.2.1";
	}

	@NonNull
	@Override
	public String getBuildDate()
	{
		// Also a fixed string, which is not read from the build.
		return "2026-12-15";
	}

	/**
	 * Synchronized like the other accessors, so getWrapperInfo never sees a half-applied reset.
	 */
	@Override
	public synchronized void setWrapperName(@Nullable final String name)
	{
		wrapperName = name;
	}

	@Override
	public synchronized void setWrapperVersion(@Nullable final String version)
	{
		wrapperVersion = version;
	}

	@Override
	public synchronized void setWrapperBuildDate(@Nullable final String buildDate)
	{
		wrapperBuildDate = buildDate;
	}

	@NonNull
	@Override
	public synchronized JsonObject getWrapperInfo()
	{
		// A null value leaves its key out
		final JsonObject info = JsonHelper.build();
		info.setString("name", wrapperName);
		info.setString("version", wrapperVersion);
		info.setString("build_date", wrapperBuildDate);
		return info;
	}

	@Override
	public synchronized void reset()
	{
		// After this, getWrapperInfo returns an empty object.
		wrapperName = null;
		wrapperVersion = null;
		wrapperBuildDate = null;
	}
}
