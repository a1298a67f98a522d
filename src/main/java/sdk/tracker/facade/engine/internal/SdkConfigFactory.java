/*
 * Immutable holder of one SDK start's settings, built once and read through the SdkConfig getters.
 * The constructor also creates the profile store from the same context, executor and start time,
 * so each config owns a fresh, not yet loaded profile. The executor given here is the one on which
 * the profile loads and sends its events. The controller built from this config runs its own work
 * on it as well.
 */
package sdk.tracker.facade.engine.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.tracker.app.config.context.SdkConfig;
import sdk.tracker.app.profile.instance.DataDeleter;
import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.facade.deletion.internal.DataDeleterFactory;

public final class SdkConfigFactory implements SdkConfig
{
	public final long startTimeMillis;
	public final long uptimeMillis;
	@NonNull public final Context context;
	@Nullable public final String appGuid;
	/**
	 * A non-null GUID is what turns on instant-app support; see isInstantAppsEnabled.
	 */
	@Nullable public final String instantAppGuid;
	@Nullable public final String partnerName;
	@NonNull public final ExecutorService executor;
	@NonNull public final String sdkVersion;
	@NonNull public final String buildDate;
	@NonNull public final String sessionId;
	/**
	 * Whether this process is running as an instant app, as given by the caller.
	 */
	public final boolean instantApp;
	@NonNull public final String source;
	/**
	 * The host's live settings object, shared with the controller, which reads LAT, privacy
	 * profiles and identifiers from it.
	 */
	@NonNull public final TaskQueue taskQueue;
	@NonNull public final JsonObject wrapperInfo;
	/**
	 * Created here rather than passed in; its execute must run before its values are meaningful.
	 */
	@NonNull public final DataDeleter storage;

	public SdkConfigFactory(final long startTimeMillis, final long uptimeMillis, @NonNull final Context context,
							@Nullable final String appGuid, @Nullable final String instantAppGuid,
							@Nullable final String partnerName, @NonNull final ExecutorService executor,
							@NonNull final String sdkVersion, @NonNull final String buildDate,
							@NonNull final String sessionId, final boolean instantApp, @NonNull final String source,
							@NonNull final TaskQueue taskQueue, @NonNull final JsonObject wrapperInfo)
	{
		this.startTimeMillis = startTimeMillis;
		this.uptimeMillis = uptimeMillis;
		this.context = context;
		this.appGuid = appGuid;
		this.instantAppGuid = instantAppGuid;
		this.partnerName = partnerName;
		this.executor = executor;
		this.sdkVersion = sdkVersion;
		this.buildDate = buildDate;
		this.sessionId = sessionId;
		this.instantApp = instantApp;
		this.source = source;
		this.taskQueue = taskQueue;
		this.wrapperInfo = wrapperInfo;
		// A new store per config: two configs built on the same context share the preferences file
		// but not the in-memory queue or loaded values.
		this.storage = DataDeleterFactory.create(context, executor, startTimeMillis);
	}

	@NonNull
	public static SdkConfig create(final long startTimeMillis, final long uptimeMillis, @NonNull final Context context,
								   @Nullable final String appGuid, @Nullable final String instantAppGuid,
								   @Nullable final String partnerName, @NonNull final ExecutorService executor,
								   @NonNull final String sdkVersion, @NonNull final String buildDate,
								   @NonNull final String sessionId, final boolean instantApp, @NonNull final String source,
								   @NonNull final TaskQueue taskQueue, @NonNull final JsonObject wrapperInfo)
	{
		return new SdkConfigFactory(startTimeMillis, uptimeMillis, context, appGuid, instantAppGuid, partnerName,
				executor, sdkVersion, buildDate, sessionId, instantApp, source, taskQueue, wrapperInfo);
	}

	@NonNull
	@Override
	public ExecutorService getTaskManager()
	{
		// Returns the executor given to the constructor; the controller runs everything through
		// it.
		return executor;
	}

	@Override
	public long getStartTimeMillis()
	{
		return startTimeMillis;
	}

	@NonNull
	@Override
	public Context getContext()
	{
		return context;
	}

	@Nullable
	@Override
	public String getAppGuid()
	{
		return appGuid;
	}

	@Nullable
	@Override
	public String getPartnerName()
	{
		return partnerName;
	}

	@Nullable
	@Override
	public String getInstantAppGuid()
	{
		return instantAppGuid;
	}

	@Override
	public boolean isInstantAppsEnabled()
	{
		// Derived from the GUID: null means off. Example: a GUID string gives true, null gives
		// false.
		return instantAppGuid != null;
	}

	@Override
	public boolean isInstantApp()
	{
		// Separate from isInstantAppsEnabled: the GUID turns support on, while this says whether
		// the current process is an instant app.
		return instantApp;
	}

	@NonNull
	@Override
	public String getSdkVersion()
	{
		return sdkVersion;
	}

	@NonNull
	@Override
	public String getSessionId()
	{
		return sessionId;
	}

	@NonNull
	@Override
	public String getSource()
	{
		return source;
	}

	@NonNull
	@Override
	public TaskQueue getTaskQueue()
	{
		return taskQueue;
	}

	@NonNull
	@Override
	public JsonObject getWrapperInfo()
	{
		return wrapperInfo;
	}

	@NonNull
	@Override
	public DataDeleter getStorage()
	{
		return storage;
	}
}
