/*
 * Runs a started SDK. start loads the profile on the executor, then registers update as the change
 * listener of the host's settings. Each update pauses or resumes the event queue, sends the init
 * request once, then starts pending deeplink jobs and serves waiting attribution listeners. Events
 * are built by payload from config, profile and host settings, then queued only when the matching
 * feature is allowed. The getters for device id and attribution wait on a latch for the load.
 */
package sdk.tracker.facade.engine.internal;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.deeplink.DeeplinkListener;
import app.deeplink.job.JobProcessDeferredDeeplink;
import app.deeplink.job.JobProcessStandardDeeplink;
import sdk.tracker.app.attribution.install.AttributionProvider;
import sdk.tracker.app.attribution.install.AttributionStatus;
import sdk.tracker.app.config.context.SdkConfig;
import sdk.tracker.app.feature.control.Features;
import sdk.tracker.app.feature.control.InstantAppHandler;
import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.app.payload.event.DataEvent;
import sdk.tracker.app.payload.event.DataEvents;
import sdk.tracker.app.payload.event.DataManager;
import sdk.tracker.app.profile.instance.DataDeleter;
import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.job.base.JobContext;
import sdk.tracker.core.job.base.JobHandle;
import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.log.api.Logger;
import sdk.tracker.core.network.response.NetworkResponse;
import sdk.tracker.core.task.internal.TaskCallback;
import sdk.tracker.core.util.common.StringHelper;
import sdk.tracker.core.util.common.TimeHelper;
import sdk.tracker.facade.attribution.AttributionListener;
import sdk.tracker.facade.attribution.AttributionResult;
import sdk.tracker.facade.privacy.internal.PrivacyProfile;

/**
 * The started SDK. Its work runs on the executor's serial thread: nothing is sent before the
 * profile is loaded, nor while the host has it asleep.
 */
public final class SdkCoreFactory implements SdkController, JobContext, AttributionProvider
{
	@NonNull public static final Logger LOGGER = LogManager.getInstance().buildClassLogger("Tracker", "SdkController");

	@NonNull public final SdkConfig config;
	@NonNull public final DataDeleter profile;
	@NonNull public final TaskQueue taskQueue;
	@NonNull public final Features features;
	/**
	 * Copy-on-write, so startJobs can remove finished jobs while it iterates over the list.
	 */
	@NonNull private final List<JobHandle> jobs = new CopyOnWriteArrayList<>();
	@NonNull private final Queue<AttributionListener> attributionListeners = new ConcurrentLinkedQueue<>();
	/**
	 * Counted down once, after the profile load; the getters block on it.
	 */
	@NonNull private final CountDownLatch loaded = new CountDownLatch(1);
	/**
	 * Set before the init request is sent, so that request is made at most once per start, even
	 * when it fails.
	 */
	private boolean initSent = false;
	// The app is in the foreground when the SDK starts
	private boolean activeState = true;

	public SdkCoreFactory(@NonNull final SdkConfig config)
	{
		this.config = config;
		this.profile = config.getStorage();
		this.taskQueue = config.getTaskQueue();
		this.features = Features.build(profile, taskQueue, InstantAppHandler.build(config.getContext()));
	}

	@NonNull
	public static SdkController create(@NonNull final SdkConfig config)
	{
		return new SdkCoreFactory(config);
	}

	@NonNull
	@Override
	public ExecutorService getExecutor()
	{
		return config.getTaskManager();
	}

	@Override
	public void execute(@NonNull final Runnable runnable)
	{
		getExecutor().execute(runnable);
	}

	@Override
	public void start()
	{
		profile.execute(new TaskCallback()
		{
			@Override
			public void onCompleted()
			{
				// Writes the configured GUID into the profile, replacing any stored one, and a
				// null GUID clears it.
				profile.getMain().setInstantAppGuid(config.getInstantAppGuid());
				loaded.countDown();
				// The listener is set only after the load, so a host change can never run update
				// against an unloaded profile.
				taskQueue.setChangeListener(new Runnable()
				{
					@Override
					public void run()
					{
						update();
					}
				});
				// The first update runs directly; changes made before start are picked up here.
				update();
			}
		});
	}

	// On the executor, after the load and after each change the host makes
	private void update()
	{
		// Sets the pause state on every call, which also schedules a flush. While asleep it
		// returns before init, so no request is made until the host wakes it.
		final boolean asleep = taskQueue.isSleep();
		profile.getEventQueue().setPaused(asleep);

		if(asleep) {
			return;
		}

		if(!initSent) {
			initSent = true;
			// Blocks the executor thread until the request returns or times out.
			final NetworkResponse response = payload(DataManager.Init).transmit(config.getContext(), 1, requestTimeout());
			// Without an answer the stored one, or the defaults, serve this launch
			profile.getInit().setResponse(response.isSuccess() ? response.getData().asJsonObject() : null);
		}

		startJobs();
		fetchAttribution();
	}

	private long requestTimeout()
	{
		// Before the init answer arrives this is the stored response's timeout, or the default
		// when nothing is stored.
		return profile.getInit().getResponse().getNetworking().getRequestTimeout();
	}

	// A job that shouldStart refuses stays in the list and is started again later
	private void startJobs()
	{
		// Jobs added before init or while asleep wait here until the next update starts them.
		if(!initSent || taskQueue.isSleep()) {
			return;
		}

		for(final JobHandle job : jobs) {
			if(job.isCompleted()) {
				jobs.remove(job);
			} else {
				job.start();
			}
		}
	}

	@Override
	public void processDeeplink(@NonNull final String link, final long delayMillis, @NonNull final DeeplinkListener listener)
	{
		// Passes itself as the AttributionProvider to the deferred job, so that job gets the
		// attribution through retrieve.
		jobs.add(link.isEmpty() ?
				JobProcessDeferredDeeplink.create(this, profile, config, features, this, delayMillis, listener) :
				JobProcessStandardDeeplink.create(this, profile, config, features, link, delayMillis, listener));
		startJobs();
	}

	@Override
	public void requestAttribution(@NonNull final AttributionListener listener)
	{
		retrieve(new AttributionListener()
		{
			@Override
			public void onAttributionResult(@NonNull final AttributionResult result)
			{
				// The answer may arrive on the executor, so it is posted to the primary thread
				// before the host's listener runs.
				getExecutor().runOnPrimaryThread(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onAttributionResult(result);
					}
				});
			}
		});
	}

	@Override
	public void retrieve(@NonNull final AttributionListener listener)
	{
		// Queued first, so a listener added before init or while asleep is served by a later
		// update.
		attributionListeners.add(listener);
		fetchAttribution();
	}

	// On the executor. Listeners keep waiting while the request can't be made or fails.
	private void fetchAttribution()
	{
		// When nothing is waiting, no request is made at all.
		if(attributionListeners.isEmpty() || !initSent || taskQueue.isSleep()) {
			return;
		}

		AttributionStatus status = profile.getInstall().getAttribution();

		// Once the attribution is retrieved, even on an earlier launch, listeners are served from
		// the profile without another request.
		if(!status.isRetrieved()) {
			// When the feature is not allowed, listeners stay queued with no request and no
			// answer.
			if(!features.isAllowed(DataManager.GetAttribution)) {
				return;
			}

			final NetworkResponse response = payload(DataManager.GetAttribution).transmit(config.getContext(), 1, requestTimeout());

			if(!response.isSuccess()) {
				LOGGER.warn("Install attribution request failed");
				return;
			}

			status = AttributionStatus.build(true, response.getData().asJsonObject());
			// Stored, so every later call and the next launch skip the request.
			profile.getInstall().setAttribution(status);
		}

		// Drains every waiting listener, including any added while the request ran, and hands all
		// of them the same status.
		for(AttributionListener listener; (listener = attributionListeners.poll()) != null; ) {
			listener.onAttributionResult(status);
		}
	}

	private void awaitLoad()
	{
		try {
			// Waits at most 10 seconds. After a timeout it goes on with whatever the profile
			// holds, which may still be the unloaded defaults.
			loaded.await(10, TimeUnit.SECONDS);
		} catch(final InterruptedException exception) {
			// Restores the interrupt flag that await cleared, so callers can still see the
			// interrupt.
			Thread.currentThread().interrupt();
		}
	}

	@NonNull
	@Override
	public String getDeviceId()
	{
		awaitLoad();
		// An empty string is returned when no device id is loaded yet, as after a timed-out wait.
		return StringHelper.optString(profile.getMain().getDeviceId(), "");
	}

	@NonNull
	@Override
	public AttributionResult getInstallAttribution()
	{
		awaitLoad();
		return profile.getInstall().getAttribution();
	}

	@Override
	public void setActiveState(final boolean activeState)
	{
		// Only a real change sends an event. Starting from true, setActiveState(false) queues one
		// "inactive" session event, and a second false call does nothing.
		if(this.activeState == activeState) {
			return;
		}

		this.activeState = activeState;
		final DataEvent session = payload(DataManager.Session);
		session.getData().setString("state", activeState ? "active" : "inactive");
		queue(DataManager.Session, session);
	}

	@Override
	public void setInstallWatchedValues(@NonNull final JsonObject values)
	{
		watch(DataManager.Update, values);
	}

	@Override
	public void setPushNotificationsWatchedValues(@NonNull final JsonObject values)
	{
		watch(DataManager.PushNotifications, values);
	}

	// Stores and sends only the values that differ from those stored
	private void watch(@NonNull final DataManager type, @NonNull final JsonObject values)
	{
		// Compares through String.valueOf, so 1 and "1" count as equal. Stored {a:1,b:2} and
		// values {a:1,b:3,c:4} give changed {b:3,c:4}, and the store becomes {a:1,b:3,c:4}.
		final JsonObject stored = profile.getMain().getWatchedValues(type.payloadName);
		final JsonObject changed = JsonHelper.build();

		for(final Iterator<String> keys = values.json.keys(); keys.hasNext(); ) {
			final String key = keys.next();

			if(!String.valueOf(values.json.opt(key)).equals(String.valueOf(stored.json.opt(key)))) {
				changed.set(key, values.json.opt(key));
			}
		}

		// Unchanged values produce no write and no event.
		if(changed.json.length() == 0) {
			return;
		}

		// Keys that are stored but absent from the new values are kept.
		stored.putAll(changed);
		// The values are stored even when queue later drops the event because the feature is
		// disallowed.
		profile.getMain().setWatchedValues(type.payloadName, stored);
		final DataEvent event = payload(type);
		event.getData().setJsonObject("data", changed);
		queue(type, event);
	}

	private void queue(@NonNull final DataManager type, @NonNull final DataEvent event)
	{
		// Events of a disallowed type are dropped, not held for later.
		if(features.isAllowed(type)) {
			profile.getEventQueue().add(event);
		}
	}

	// The common body, less the keys of the enabled privacy profiles
	@NonNull
	private DataEvent payload(@NonNull final DataManager type)
	{
		final DataDeleter.Main main = profile.getMain();
		final DataEvent event = DataEvents.build(type, config.getStartTimeMillis(), main.getStartCount(),
				TimeHelper.now(), type.getUrl());
		final JsonObject data = event.getData();

		// The app GUID takes precedence; the partner name is sent only when no GUID is configured.
		if(config.getAppGuid() != null) {
			data.setString("app_guid", config.getAppGuid());
		} else {
			data.setString("partner_name", config.getPartnerName());
		}

		data.setString("device_id", main.getDeviceId());
		data.setString("sdk_version", config.getSdkVersion());
		data.setString("source", config.getSource());
		data.setString("session_id", config.getSessionId());
		data.setBoolean("instant_app", config.isInstantApp());
		data.setString("instant_app_guid", config.getInstantAppGuid());
		data.setBoolean("lat", taskQueue.isLatEnabled());
		data.setJsonObject("identity_link", taskQueue.getIdentityLinks().toJson());
		data.setJsonObject("custom_device_ids", taskQueue.getCustomDeviceIdentifiers().toJson());
		data.setJsonObject("wrapper", config.getWrapperInfo());

		// Runs after every field above is set, so a privacy profile can cover any of those keys.
		for(final PrivacyProfile privacyProfile : taskQueue.getEnabledPrivacyProfiles()) {
			for(final String key : privacyProfile.getKeys()) {
				data.set(key, null);
			}
		}

		return event;
	}

	@Override
	public void shutdown(final boolean deleteData)
	{
		// Removed first, so host changes during shutdown no longer schedule update.
		taskQueue.setChangeListener(null);

		for(final JobHandle job : jobs) {
			job.finish(false);
		}

		jobs.clear();
		attributionListeners.clear();
		// Finishing the profile also drops queued events and blocks new ones.
		profile.finish(deleteData);
	}
}
