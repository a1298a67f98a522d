/*
 * Holds the SDK's persistent profile in one SharedPreferences file and serves it through four
 * section views, each of which is this same object. execute must run first: on the executor it
 * loads the start count, device id, instant-app GUID, the stored init answer and the stored
 * attribution into volatile fields. After that the setters update memory and write through with
 * apply. Events are queued in memory and sent one by one by a flush task on the same executor,
 * which stops while paused or after finish.
 */
package sdk.tracker.facade.deletion.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import app.deeplink.job.InstallPayload;
import sdk.tracker.app.attribution.install.AttributionStatus;
import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.app.payload.event.DataEvent;
import sdk.tracker.app.profile.instance.DataDeleter;
import sdk.tracker.app.profile.instance.InitResponse;
import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.log.api.Logger;
import sdk.tracker.core.task.internal.TaskCallback;

/**
 * The profile, stored in SharedPreferences; each section is a view of this one object.
 */
public final class DataDeleterFactory implements DataDeleter, DataDeleter.Init, DataDeleter.Main,
		DataDeleter.Install, DataDeleter.EventQueue
{
	@NonNull public static final Logger LOGGER = LogManager.getInstance().buildClassLogger("Tracker", "DataDeleter");

	@NonNull public final Context context;
	@NonNull public final ExecutorService executor;
	public final long startTimeMillis;
	/**
	 * Guarded by this object's lock together with paused and finished; the flush task reads all
	 * three under that lock.
	 */
	@NonNull private final Queue<DataEvent> events = new ArrayDeque<>();
	private boolean paused = false;
	private boolean finished = false;
	/**
	 * Stays false until setResponse is called, even when that call gets a null answer.
	 */
	private volatile boolean ready = false;
	@NonNull private volatile InitResponse response = InitResponse.build(null);
	@NonNull private volatile AttributionStatus attribution = AttributionStatus.build(false, JsonHelper.build());
	/**
	 * 0 until execute has run, so isFirstLaunch is false before the load.
	 */
	private volatile int startCount = 0;
	@Nullable private volatile String deviceId = null;
	@Nullable private volatile String instantAppGuid = null;

	public DataDeleterFactory(@NonNull final Context context, @NonNull final ExecutorService executor,
							  final long startTimeMillis)
	{
		this.context = context;
		this.executor = executor;
		this.startTimeMillis = startTimeMillis;
	}

	@NonNull
	public static DataDeleter create(@NonNull final Context context, @NonNull final ExecutorService executor,
									 final long startTimeMillis)
	{
		return new DataDeleterFactory(context, executor, startTimeMillis);
	}

	@NonNull
	private SharedPreferences preferences()
	{
		return context.getSharedPreferences("sdk.tracker.profile", Context.MODE_PRIVATE);
	}

	@Nullable
	private JsonObject read(@NonNull final String key)
	{
		try {
			// Returns null both when the key is missing and when the stored text fails to parse,
			// because the catch swallows the parse error.
			final String stored = preferences().getString(key, null);
			return stored != null ? JsonHelper.parseObject(stored) : null;
		} catch(final Exception exception) {
			return null;
		}
	}

	private void store(@NonNull final String key, @Nullable final Object value)
	{
		// A null value is passed to putString, which SharedPreferences treats as removing the key.
		// apply writes to disk in the background.
		preferences().edit().putString(key, value != null ? value.toString() : null).apply();
	}

	@Override
	public void execute(@NonNull final TaskCallback callback)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final SharedPreferences preferences = preferences();
				// Counts launches: the stored count plus one, written back below. The first launch
				// reads 0 and stores 1; the next launch stores 2.
				startCount = preferences.getInt("start_count", 0) + 1;
				// Made on the first launch and kept until the stored data is deleted
				deviceId = preferences.getString("device_id", UUID.randomUUID().toString());
				// A random UUID is made on each load but kept only when no id is stored yet; the
				// put below saves it for later launches.
				instantAppGuid = preferences.getString("instant_app_guid", null);
				response = InitResponse.build(read("init_response"));
				final JsonObject stored = read("attribution");
				// A stored attribution means the service already answered on an earlier launch, so
				// it is marked retrieved.
				attribution = AttributionStatus.build(stored != null, stored != null ? stored : JsonHelper.build());
				preferences.edit().putInt("start_count", startCount).putString("device_id", deviceId).apply();
				// Runs only after every field above has been set, so the callback sees the loaded
				// profile.
				callback.onCompleted();
			}
		});
	}

	@Override
	public void finish(final boolean deleteData)
	{
		// Setting finished under the lock makes later add calls drop their events, and it makes a
		// running flush stop at its next poll.
		synchronized(this) {
			finished = true;
			events.clear();
		}

		if(deleteData) {
			// commit writes synchronously, so the deletion is on disk before finish returns. The
			// next load then sees start count 0 and makes a new device id; the in-memory fields
			// keep their current values.
			preferences().edit().clear().commit();
		}
	}

	@Override
	public void commit()
	{
		preferences().edit().commit();
	}

	@NonNull
	@Override
	public Init getInit()
	{
		// Each section getter returns this object, so all views share the same state and lock.
		return this;
	}

	@NonNull
	@Override
	public Main getMain()
	{
		return this;
	}

	@NonNull
	@Override
	public Install getInstall()
	{
		return this;
	}

	@NonNull
	@Override
	public EventQueue getEventQueue()
	{
		return this;
	}

	@Override
	public boolean isReady()
	{
		return ready;
	}

	@NonNull
	@Override
	public InitResponse getResponse()
	{
		return response;
	}

	@Override
	public void setResponse(@Nullable final JsonObject answer)
	{
		// With a null answer the earlier response stays in use: the stored one, or the default
		// built from null.
		if(answer != null) {
			response = InitResponse.build(answer);
			store("init_response", answer);
		}

		ready = true;
	}

	@Override
	public boolean isFirstLaunch()
	{
		// True only on the launch whose stored count was 0 before the load.
		return startCount == 1;
	}

	@Override
	public int getStartCount()
	{
		return startCount;
	}

	@Nullable
	@Override
	public String getDeviceId()
	{
		return deviceId;
	}

	@Nullable
	@Override
	public String getCustomDeviceId()
	{
		// Read from the init answer, so it changes once setResponse receives a new one.
		return response.getCustomDeviceId();
	}

	@Nullable
	@Override
	public String getInstantAppGuid()
	{
		return instantAppGuid;
	}

	@Override
	public void setInstantAppGuid(@Nullable final String guid)
	{
		instantAppGuid = guid;
		store("instant_app_guid", guid);
	}

	@NonNull
	@Override
	public JsonObject getWatchedValues(@NonNull final String payloadName)
	{
		// Each payload name has its own key, for example "watched_" followed by that name; a
		// missing or unreadable entry gives an empty object.
		final JsonObject stored = read("watched_" + payloadName);
		return stored != null ? stored : JsonHelper.build();
	}

	@Override
	public void setWatchedValues(@NonNull final String payloadName, @NonNull final JsonObject values)
	{
		store("watched_" + payloadName, values);
	}

	@NonNull
	@Override
	public AttributionStatus getAttribution()
	{
		return attribution;
	}

	@Override
	public void setAttribution(@NonNull final AttributionStatus status)
	{
		attribution = status;
		// Stores the raw body; the next load treats its presence as retrieved.
		store("attribution", status.getRaw());
	}

	@Override
	public void setInstantAppDeeplink(@NonNull final InstallPayload install)
	{
		store("instant_app_deeplink", install.toJson());
	}

	@Override
	public void add(@NonNull final DataEvent event)
	{
		synchronized(this) {
			if(finished) {
				return;
			}

			// Events are sent in the order they were added.
			events.add(event);
		}

		// Each add schedules a flush. Flushes run on the executor, and a later one that finds the
		// queue empty returns at once.
		executor.execute(flush);
	}

	@Override
	public void setPaused(final boolean paused)
	{
		synchronized(this) {
			this.paused = paused;
		}

		// Scheduling a flush on every change lets un-pausing send the events that waited while
		// paused.
		executor.execute(flush);
	}

	// Sends the queued events in order; one that fails is dropped
	@NonNull private final Runnable flush = new Runnable()
	{
		@Override
		public void run()
		{
			// Drains the queue until it is empty, paused or finished. Only the poll is locked, so
			// add and setPaused never wait on a network call.
			while(true) {
				final DataEvent event;

				synchronized(DataDeleterFactory.this) {
					event = paused || finished ? null : events.poll();
				}

				if(event == null) {
					return;
				}

				// The timeout comes from the current init response, which may change between
				// events.
				if(!event.transmit(context, 1, response.getNetworking().getRequestTimeout()).isSuccess()) {
					LOGGER.warn("Sending an event failed, dropping it");
				}
			}
		}
	};
}
