/*
 * Singleton facade for a tracking SDK. Public API calls are checked under one static lock and then
 * either stored in the task queue and settings, which start hands to a new controller, or placed
 * in three bounded queues (override bundles, deeplink requests, attribution listeners). flushQueue
 * drains those queues on the controller's executor once a controller exists. The sdk field is the
 * only start marker: start builds a config from the collected state and creates the controller,
 * setSdk swaps it, and shutdown stops it and resets the shared state. Calls made before start are
 * kept and delivered when start later flushes.
 */
package tracker.facade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.json.internal.ValueFactory;
import sdk.tracker.core.log.api.Logger;
import sdk.tracker.core.process.ProcessChecker;
import sdk.tracker.core.task.internal.TaskCallback;
import sdk.tracker.core.util.internal.BooleanHelper;
import sdk.tracker.core.util.internal.InstantAppChecker;
import sdk.tracker.core.util.common.StringHelper;
import sdk.tracker.core.util.common.TimeHelper;
import sdk.tracker.facade.attribution.AttributionDefaults;
import sdk.tracker.facade.attribution.AttributionListener;
import sdk.tracker.facade.attribution.AttributionResult;
import sdk.tracker.app.payload.event.DataManager;
import sdk.tracker.facade.data.internal.transaction.TransactionCodec;
import app.deeplink.DeeplinkListener;
import sdk.tracker.app.profile.instance.DataDeleter;
import sdk.tracker.facade.deletion.internal.DataDeleterFactory;
import sdk.tracker.app.config.context.SdkConfig;
import sdk.tracker.facade.engine.internal.SdkConfigFactory;
import sdk.tracker.facade.engine.internal.SdkController;
import sdk.tracker.facade.engine.internal.SdkCoreFactory;
import sdk.tracker.facade.engine.internal.Settings;
import sdk.tracker.facade.engine.internal.SettingsFactory;
import sdk.tracker.facade.engine.internal.TaskQueue;
import sdk.tracker.facade.engine.internal.TaskQueueFactory;
import sdk.tracker.facade.executor.internal.ExecutorFactory;
import sdk.tracker.facade.log.LogLevel;
import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.facade.network.url.JsonWrapper;
import sdk.tracker.facade.privacy.internal.PrivacyProfile;
import sdk.tracker.facade.privacy.internal.PrivacyProfileFactory;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Most public API methods take the static lock, so calls from any thread are serialized against
 * start, shutdown and each other; getLogLevel and setLogLevel are the exceptions.
 */
@AnyThread
public final class Tracker implements TrackerApi
{
	/**
	 * Class-wide logger built once from LogManager; getLogger returns it for the anonymous
	 * deletion callback and the flush task.
	 */
	@NonNull public final static Logger log = LogManager.getInstance().buildClassLogger("Tracker", "Tracker");

	/**
	 * Reads the current numeric level from LogManager and maps it back to the enum; start uses it
	 * when logging the configuration.
	 */
	@NonNull
	public LogLevel getLogLevel()
	{
		return LogLevel.fromValue(LogManager.getInstance().getLevel());
	}

	// Used as a mutex lock
	@NonNull public static final Object lock = new Object();
	// The Tracker singleton instance
	@Nullable public static Tracker instance = null;
	// Wrapper and version settings used when starting the SDK
	@NonNull public final Settings settings = SettingsFactory.create();
	// Executor shared with the task queue, the SDK and data deletion
	@NonNull public final ExecutorService executor = ExecutorFactory.create();
	// Holds settings made through the API and is passed to the SDK on start
	@NonNull public final TaskQueue taskQueue = TaskQueueFactory.create(executor, 100, 128);
	// Attribution listeners waiting to be flushed to the SDK
	@NonNull public final Queue<AttributionListener> attributionQueue = new ArrayBlockingQueue<>(100);
	// Deeplink requests waiting to be flushed to the SDK
	@NonNull public final Queue<DeeplinkRequest> deeplinkQueue = new ArrayBlockingQueue<>(100);
	// Override actions waiting to be flushed to the SDK
	@NonNull public final Queue<Bundle> bundleQueue = new ArrayBlockingQueue<>(100);
	// Instant app state, resolved on start when not set
	@Nullable public Boolean instantApp = null;
	// Set by enableInstantApps
	@Nullable public String instantAppGuid = null;
	// When null the SDK is not started. When present the SDK is started.
	@Nullable public SdkController sdk = null;

	@SuppressWarnings("FieldCanBeLocal")
	public static class DeeplinkRequest
	{
		@NonNull public final String link;
		public final long delay;
		@NonNull public final DeeplinkListener listener;

		public DeeplinkRequest(@NonNull final String link, final long delay,
								@NonNull final DeeplinkListener listener)
		{
			this.link = link;
			this.delay = delay;
			this.listener = listener;
		}
	}

	// Returns the shared logger
	@NonNull
	public static Logger getLogger()
	{
		return log;
	}

	/**
	 * Static accessors to the queues, used by executeAdvancedInstruction and by the flush Runnable
	 * through Tracker.this.
	 */
	@NonNull
	public static Queue<Bundle> getBundleQueue(@NonNull final Tracker tracker)
	{
		return tracker.bundleQueue;
	}

	@NonNull
	public static Queue<DeeplinkRequest> getDeeplinkQueue(@NonNull final Tracker tracker)
	{
		return tracker.deeplinkQueue;
	}

	@NonNull
	public static Queue<AttributionListener> getAttributionQueue(@NonNull final Tracker tracker)
	{
		return tracker.attributionQueue;
	}

	// Returns the singleton, creating it on first use
	@NonNull
	public static TrackerApi getInstance()
	{
		// The unsynchronized first check skips the lock once the instance exists; the second check
		// inside the lock stops two threads that both saw null from creating two instances.
		if(instance == null) {
			synchronized(lock) {
				// Store the instance
				if(instance == null) {
					instance = new Tracker();
				}
			}
		}

		return instance;
	}

	/**
	 * Installing a controller drains anything queued before it existed at once. Passing null, as
	 * shutdown does, discards all pending bundles, deeplinks and attribution listeners, so a
	 * controller started later never receives them and those listeners are not called here.
	 */
	public void setSdk(@Nullable final SdkController sdk)
	{
		synchronized(lock) {
			this.sdk = sdk;

			if(sdk != null) {
				flushQueue();
			} else {
				deeplinkQueue.clear();
				attributionQueue.clear();
				bundleQueue.clear();
			}
		}
	}

	@Override
	public void setLatEnabled(final boolean latState)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Set LAT " + (latState ? "Enabled" : "Disabled"));
			// Stored in the task queue instead of going to the controller, so it also works before
			// start; start passes the task queue into the config.
			taskQueue.setLatEnabled(latState);
		}
	}

	@Override
	@NonNull
	public String getDeviceId()
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Get Kochava Device Id");
			// Any throwable from the controller is turned into the same empty string as the
			// not-started case, so the two cannot be told apart from the result.
			if(sdk != null) {
				try {
					return sdk.getDeviceId();
				} catch(final Throwable throwable) {
					getLogger().warn("getDeviceId failed, unknown error occurred");
					getLogger().warn(throwable);
					return "";
				}
			} else {
				getLogger().warn("getDeviceId failed, SDK not started");
				return "";
			}
		}
	}

	@Override
	@NonNull
	public AttributionResult getInstallAttribution()
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Get Attribution Results");
			if(sdk != null) {
				try {
					return sdk.getInstallAttribution();
				} catch(final Throwable throwable) {
					getLogger().warn("getInstallAttribution failed, unknown error occurred");
					getLogger().warn(throwable);
					// A fresh default result is built on each call, on both the failure path and
					// the not-started path.
					return AttributionDefaults.create();
				}
			} else {
				getLogger().warn("getInstallAttribution failed, SDK not started");
				return AttributionDefaults.create();
			}
		}
	}

	@Override
	public boolean isStarted()
	{
		synchronized(lock) {
			return this.sdk != null;
		}
	}

	@Override
	public void requestInstallAttribution(@Nullable final AttributionListener attributionListener)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Request Attribution");

			if(attributionListener == null) {
				getLogger().warn("retrieveInstallAttribution failed, invalid attributionListener");
				return;
			}

			// The queue holds at most 100 listeners. When it is full, for example when attribution
			// is requested repeatedly before start, the request is dropped with a warning.
			if(!attributionQueue.offer(attributionListener)) {
				getLogger().warn("retrieveInstallAttribution failed, too many pending requests");
			}
			// When the SDK is started, this delivers the listener right away; before start,
			// flushQueue only logs, and the listener waits for start or setSdk.
			flushQueue();
		}
	}

	@Override
	public void setPrivacyProfileEnabled(@Nullable final String name, final boolean state)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Set Privacy Profile " + name + " " +
						  (state ? "Enabled" : "Disabled"));

			if(StringHelper.isNullOrBlank(name)) {
				getLogger().warn("setPrivacyProfileEnabled failed, invalid name");
				return;
			}

			// This runs after the blank check, so "_x" gets the reserved-name warning while null
			// or "" gets the invalid-name one.
			if(name.startsWith("_")) {
				getLogger().warn("setPrivacyProfileEnabled failed, names starting with an " +
								 "underscore are reserved for internal use");
				return;
			}

			taskQueue.setPrivacyProfileEnabled(name, state);
		}
	}

	@Override
	public void sleep(final boolean sleepState)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Sleep " + (sleepState ? "Stop" : "Start"));
			// Like LAT, the sleep state is kept in the task queue, so it can be set before start.
			taskQueue.setSleep(sleepState);
		}
	}

	@Override
	public void shutdown(@Nullable final Context context, final boolean deleteData)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Shutdown and " + (deleteData ? "delete data" : "keep data"));

			// A null context returns before anything is reset, so a running SDK keeps running and
			// no data is deleted.
			if(context == null) {
				getLogger().warn("shutdown failed, invalid context");
				return;
			}

			// Read before setSdk(null) clears the field; it decides below whether deletion was
			// already passed to the running controller or has to be done here.
			final boolean wasStarted = sdk != null;

			if(wasStarted) {
				// A throwing controller shutdown is logged, and the local reset below still runs,
				// leaving the facade in the not-started state.
				try {
					sdk.shutdown(deleteData);
				} catch(final Throwable throwable) {
					getLogger().warn("shutdown failed, unknown error occurred: " +
							throwable.getMessage());
					getLogger().warn(throwable);
				}
			}

			// Clearing sdk also drops the pending queues. The instant-app overrides, settings,
			// task queue, data manager and executor are then reset, so a following start begins
			// from defaults.
			setSdk(null);
			instantAppGuid = null;
			instantApp = null;
			settings.reset();
			taskQueue.reset();
			DataManager.reset();
			executor.reset();

			// With no controller to delete stored data, a deleter runs on the freshly reset
			// executor, and the method returns before it finishes. LogManager is reset only in the
			// completion callback, so the completion messages are logged before the reset.
			if(deleteData && !wasStarted) {
				getLogger().info("shutdown, SDK not started, starting async data deletion");
				final DataDeleter deleter = DataDeleterFactory.create(context, executor, 0L);
				deleter.execute(new TaskCallback()
				{
					@Override
					public void onCompleted()
					{
						deleter.finish(true);
						getLogger().info("shutdown, SDK not started, completed async data " +
										 "deletion");
						getLogger().info("shutdown complete");
						LogManager.getInstance().reset();
					}
				});
			} else {
				getLogger().info("shutdown complete");
				LogManager.getInstance().reset();
			}
		}
	}

	@Override
	public void registerIdentityLink(@Nullable final String name, @NonNull final String value)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Register Identity Link " + name);

			if(StringHelper.isNullOrBlank(name)) {
				getLogger().warn("registerIdentityLink failed, invalid name");
				return;
			}

			// The value is not checked here; ValueFactory converts it, and put returns false when
			// the name is already present or the converted value is rejected.
			if(!taskQueue.getIdentityLinks().put(name, ValueFactory.forIdentityLink(value))) {
				getLogger().warn("registerIdentityLink failed, duplicate or invalid identity " +
								 "link");
			}
		}
	}

	@Override
	public void setLogLevel(@Nullable final LogLevel logLevel)
	{
		// Runs without the static lock and changes LogManager directly, so it takes effect whether
		// or not the SDK is started.
		LogManager.logDiagnostic(getLogger(), "Host called API: Set Log Level " + logLevel);

		if(logLevel == null) {
			getLogger().warn("setLogLevel failed, invalid level");
			return;
		}

		LogManager.getInstance().setLevel(logLevel.getValue());

		// Levels below Info trigger a warning to lower the level before publishing.
		if(logLevel.getValue() < LogLevel.INFO.getValue()) {
			getLogger().warn(logLevel + " log level detected. Set to Info or lower prior to " +
									  "publishing");
		}
	}

	@Override
	public void startWithAppGuid(@Nullable final Context context, @Nullable final String kochavaAppGuid)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Start With App GUID " + kochavaAppGuid);

			// Only the GUID is checked here; context and process checks happen in start, which
			// receives null as the partner name.
			if(StringHelper.isNullOrBlank(kochavaAppGuid)) {
				getLogger().error("startWithAppGuid failed, invalid app guid");
				return;
			}

			start(context, kochavaAppGuid, null);
		}
	}

	@Override
	public void startWithPartnerName(@Nullable final Context context, @Nullable final String partnerIdentifier)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Start With Partner Name " + partnerIdentifier);

			// Mirrors startWithAppGuid with the roles swapped: start receives null as the app
			// GUID.
			if(StringHelper.isNullOrBlank(partnerIdentifier)) {
				getLogger().error("startWithPartnerName failed, invalid partner name");
				return;
			}

			start(context, null, partnerIdentifier);
		}
	}

	@Override
	public void enableInstantApps(@Nullable final String kochavaAppGuid)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Enable Instant Apps " + kochavaAppGuid);

			if(StringHelper.isNullOrBlank(kochavaAppGuid)) {
				getLogger().warn("enableInstantApps failed, invalid app guid");
				return;
			}

			// Only stored: start reads it into the config, so it affects only a later start, and
			// shutdown clears it.
			instantAppGuid = kochavaAppGuid;
		}
	}

	@Override
	public void processDeeplinkWithDefaultDelay(@Nullable final String deeplink,
												@Nullable final DeeplinkListener processedDeeplinkListener)
	{
		// Fixed default of 10.0 seconds, which processDeeplink converts to milliseconds.
		processDeeplink(deeplink, 10.0, processedDeeplinkListener);
	}

	@Override
	public void processDeeplink(@Nullable final String deeplink, final double maxDelaySeconds,
								@Nullable final DeeplinkListener processedDeeplinkListener)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Process Deeplink");

			if(processedDeeplinkListener == null) {
				getLogger().warn("processDeeplink failed, invalid processedDeeplinkListener");
				return;
			}

			// A null deeplink becomes an empty string, so the request is still queued and passed
			// to the controller; only a missing listener is rejected.
			final String link = deeplink != null ? deeplink : "";
			final long maxDelayMillis = TimeHelper.secondsToMillis(maxDelaySeconds);
			// offer returns false once 100 requests are waiting; that request is then dropped with
			// a warning.
			if(!deeplinkQueue.offer(new DeeplinkRequest(link, maxDelayMillis, processedDeeplinkListener))) {
				getLogger().warn("processDeeplink failed, too many pending requests");
			}
			flushQueue();
		}
	}

	@Override
	public void registerCustomDeviceIdentifier(@Nullable final String name, @Nullable final String value)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Register Custom Device Identifier " + name);

			// Unlike registerIdentityLink, the value must also be non-blank here.
			if(StringHelper.isNullOrBlank(name) || StringHelper.isNullOrBlank(value)) {
				getLogger().warn("registerCustomDeviceIdentifier failed, invalid identifier name " +
									  "or value");
				return;
			}

			if(!taskQueue.getCustomDeviceIdentifiers().put(name, ValueFactory.forCustomIdentifier(value))) {
				getLogger().warn("registerCustomDeviceIdentifier failed, duplicate or invalid identifier");
			}
		}
	}

	@Override
	public void registerPrivacyProfile(@Nullable final String name, @Nullable final String[] privacyKeys)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Register Privacy Profile " + name);

			// An empty keys array is rejected just like a null one.
			if(StringHelper.isNullOrBlank(name) || privacyKeys == null || privacyKeys.length == 0) {
				getLogger().warn("registerPrivacyProfile failed, invalid name or keys array");
				return;
			}

			if(name.startsWith("_")) {
				getLogger().warn("registerPrivacyProfile failed, names starting with an underscore are reserved for internal use");
				return;
			}

			// Only the name and keys come from the caller; the other two arguments are fixed
			// values.
			final PrivacyProfile privacyProfile =
					PrivacyProfileFactory.create(name, false, new String[0],
							privacyKeys);

			taskQueue.registerPrivacyProfile(privacyProfile);
		}
	}

	@Override
	public void executeAdvancedInstruction(@Nullable final String actionName,
										   @Nullable final String serializedArguments)
	{
		synchronized(lock) {
			LogManager.logDiagnostic(getLogger(), "Host called API: Execute Advanced Instruction " + actionName);

			// A blank name returns silently, without a warning.
			if(StringHelper.isNullOrBlank(actionName)) {
				return;
			}

			// The parsing cases use this empty-string substitute; instant_app and state_active
			// test the original argument instead, so null there means no value.
			final String serialized = serializedArguments != null ? serializedArguments : "";

			try {
				switch(actionName) {
					// isStarted re-enters the lock already held, which Java monitors allow.
					// Wrapper settings are ignored once started because start reads
					// settings.getWrapperInfo() into the config only once.
					case "wrapper": {
						if(isStarted()) {
							return;
						}

						// Each missing key sets that field to null; a parse failure throws into
						// the catch below.
						final JsonObject arguments = JsonHelper.parseObject(serialized);
						settings.setWrapperName(arguments.getString("name", null));
						settings.setWrapperVersion(arguments.getString("version", null));
						settings.setWrapperBuildDate(arguments.getString("build_date", null));
						return;
					}

					// urls and networking_transactions go to the static DataManager instead of the
					// queues, so they need no flush and are cleared by shutdown's
					// DataManager.reset.
					case "urls": {
						DataManager.setWrapper(JsonWrapper.fromJson(JsonHelper.parseObject(serialized)));
						return;
					}

					case "instant_app": {
						// A null argument clears the override, so the next start detects the
						// instant-app state again.
						instantApp = serializedArguments != null ?
								BooleanHelper.toBoolean(serializedArguments, null) : null;
						return;
					}

					case "networking_transactions": {
						DataManager.addTransactions(TransactionCodec.fromJsonArray(JsonHelper.parseArray(serialized, true)));
						return;
					}

					case "state_active": {
						final Boolean activeState = serializedArguments != null ?
								BooleanHelper.toBoolean(serializedArguments, null) : null;

						// No bundle is queued when the argument gives no boolean.
						if(activeState == null) {
							return;
						}

						final Bundle bundle = new Bundle();
						bundle.putString("method", "setActiveStateOverride");
						bundle.putBoolean("activeState", activeState);
						// offer adds nothing once 100 bundles are pending.
						getBundleQueue(this).offer(bundle);
						break;
					}

					case "install_watched_values": {
						final Bundle bundle = new Bundle();
						bundle.putString("method", "setInstallWatchedValuesOverride");
						// The raw string is queued unparsed; it is parsed only at flush time, so
						// malformed JSON is reported there as a failed action.
						bundle.putString("installWatchedValues", serialized);
						getBundleQueue(this).offer(bundle);
						break;
					}

					case "push_notifications_watched_values": {
						final Bundle bundle = new Bundle();
						bundle.putString("method", "setPushNotificationsWatchedValuesOverride");
						bundle.putString("pushNotificationsWatchedValues", serialized);
						getBundleQueue(this).offer(bundle);
						break;
					}

					default:
						return;
				}

				// Only the three bundle cases reach this flush; every other case returns inside
				// the switch.
				flushQueue();
			} catch(final Throwable throwable) {
				getLogger().warn("executeAdvancedInstruction failed, unknown error occurred");
				getLogger().warn(throwable);
			}
		}
	}

	@SuppressLint("ObsoleteSdkInt")
	public final void start(@Nullable final Context context, @Nullable final String kochavaAppGuid,
					   @Nullable final String partnerName)
	{
		// Each check returns before any state changes; start takes no lock itself, and the shown
		// callers call it while holding the lock.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getLogger().error("start failed, API 16+ required");
			return;
		}

		if(context == null || context.getApplicationContext() == null) {
			getLogger().error("start failed, invalid context");
			return;
		}

		// A process that is not the primary one never creates a controller.
		if(!ProcessChecker.getInstance().isPrimaryProcess(context.getApplicationContext())) {
			getLogger().warn("start failed, not running in the primary process");
			return;
		}

		if(sdk != null) {
			getLogger().warn("start failed, already started");
			return;
		}

		final long timestampMillis = TimeHelper.now();
		final long uptimeMillis = TimeHelper.uptimeMillis();
		final Context applicationContext = context.getApplicationContext();
		final String version = settings.getSdkVersion();
		final String buildDate = settings.getBuildDate();

		// Resolved once and kept in the field; later starts reuse it until shutdown clears it or
		// the instant_app instruction replaces it.
		if(instantApp == null) {
			instantApp = InstantAppChecker.isInstantApp(applicationContext);
		}

		final String source = instantApp ? "android-instantapp" : "android";
		// The first 5 characters of a random UUID string, so "3f2a9c1e-..." gives "3f2a9"; they
		// are always hex digits because the first UUID group has 8.
		final String sessionId = UUID.randomUUID().toString().substring(0, 5);
		final SdkConfig sdkConfig = SdkConfigFactory.create(timestampMillis, uptimeMillis,
				applicationContext, kochavaAppGuid, instantAppGuid, partnerName, executor, version,
				buildDate, sessionId, instantApp, source, taskQueue, settings.getWrapperInfo());

		LogManager.logDiagnostic(getLogger(), "Started SDK " + version + " published " + buildDate);
		LogManager.logDiagnostic(getLogger(), "The log level is set to " + getLogLevel());
		LogManager.logDiagnosticDetail(getLogger(), "The kochava app GUID provided was " + sdkConfig.getAppGuid());
		getLogger().info("!SDK-VERSION-STRING!:com.kochava.tracker:tracker:release:4.2.1");

		// sdk is assigned before start() runs, so if start() throws, the controller stays set and
		// isStarted returns true; if create throws, sdk stays null.
		try {
			sdk = SdkCoreFactory.create(sdkConfig);
			sdk.start();
		} catch(final Throwable throwable) {
			getLogger().error("start failed, unknown error occurred");
			getLogger().error(throwable);
		}

		// Delivers anything queued before start; if creation failed, this only logs that the SDK
		// is not started.
		flushQueue();
	}

	public final void flushQueue()
	{
		// Read once, so the task below works with the controller present at flush time even if
		// setSdk later replaces or clears the field.
		final SdkController controller = sdk;

		if(controller == null) {
			getLogger().info("Cannot flush queue, SDK not started");
			return;
		}

		// Draining runs on the controller's executor, not on the calling thread.
		// ArrayBlockingQueue locks internally on offer and poll, so API calls can keep adding
		// items, and an item added mid-drain is taken by this loop or the next flush.
		controller.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Send actions
				while(true) {
					// Each loop polls until its queue is empty: overrides first, then deeplinks,
					// then attribution requests.
					final Bundle bundle = getBundleQueue(Tracker.this).poll();

					if(bundle == null) {
						break;
					}

					// Each item has its own try, so a failing item is logged and the loop moves on
					// to the next.
					try {
						final String method = bundle.getString("method", "");

						// A method name with no matching case, including the empty default, is
						// dropped without a log.
						switch(method) {
							case "setActiveStateOverride": {
								final boolean activeState = bundle.getBoolean("activeState",
										false);
								controller.setActiveState(activeState);
								break;
							}

							case "setInstallWatchedValuesOverride": {
								final String installWatchedValues = bundle.getString("installWatchedValues", "");
								final JsonObject installWatchedValuesJson = JsonHelper.parseObject(installWatchedValues);
								controller.setInstallWatchedValues(installWatchedValuesJson);
								break;
							}

							case "setPushNotificationsWatchedValuesOverride": {
								final String pushNotificationsWatchedValues = bundle.getString("pushNotificationsWatchedValues", "");
								final JsonObject pushNotificationsWatchedValuesJson =
										JsonHelper.parseObject(pushNotificationsWatchedValues);
								controller.setPushNotificationsWatchedValues(pushNotificationsWatchedValuesJson);
								break;
							}
						}
					} catch(final Throwable throwable) {
						getLogger().warn("action failed, unknown error occurred");
						getLogger().warn(throwable);
					}
				}

				// Process deeplinks
				while(true) {
					final DeeplinkRequest deeplinkRequest = getDeeplinkQueue(Tracker.this).poll();

					if(deeplinkRequest == null) {
						break;
					}

					try {
						// The delay passed on is in milliseconds.
						controller.processDeeplink(deeplinkRequest.link, deeplinkRequest.delay,
								deeplinkRequest.listener);
					} catch(final Throwable throwable) {
						getLogger().warn("processDeeplink failed, unknown error occurred");
						getLogger().warn(throwable);
					}
				}

				// Request attribution for each queued listener
				while(true) {
					final AttributionListener attributionListener =
							getAttributionQueue(Tracker.this).poll();

					if(attributionListener == null) {
						break;
					}

					try {
						// Each queued entry triggers its own request, so a listener queued twice
						// is requested twice.
						controller.requestAttribution(attributionListener);
					} catch(final Throwable throwable) {
						getLogger().warn("retrieveAttribution failed, unknown error occurred");
						getLogger().warn(throwable);
					}
				}
			}
		});
	}
}
