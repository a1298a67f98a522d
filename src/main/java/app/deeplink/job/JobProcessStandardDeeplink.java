/*
 * Runs as a job that resolves a standard deeplink path through the smartlink endpoint and hands
 * the result to a DeeplinkListener. runAction checks the SDK and feature switches and arms a
 * timeout. It then records an instant-app install when running as an instant app and calls
 * fetchSmartlink, which sends a blocking request, queues a click event for the returned link and
 * completes. The timeout callback and fetchSmartlink both end in completeWithResult, which under
 * the job's monitor cancels the timer and drops results that arrive after completion or timeout.
 * Each unresolved outcome uses the original path as its destination.
 */
package app.deeplink.job;

import android.net.Uri;

import app.deeplink.Deeplink;
import app.deeplink.DeeplinkListener;
import app.deeplink.DeeplinkResult;
import sdk.tracker.core.job.base.Job;
import sdk.tracker.core.job.base.JobContext;
import sdk.tracker.core.job.base.JobHandle;
import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.log.api.Logger;
import sdk.tracker.core.network.response.NetworkResponse;
import sdk.tracker.core.task.action.callback.Tasks;
import sdk.tracker.core.task.action.callback.TimeoutCallback;
import sdk.tracker.core.task.runner.Task;
import sdk.tracker.core.task.runner.ThreadType;
import sdk.tracker.core.util.common.MathHelper;
import sdk.tracker.core.util.common.StringHelper;
import sdk.tracker.core.util.common.TimeHelper;
import sdk.tracker.app.config.context.SdkConfig;
import sdk.tracker.app.feature.control.Features;
import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.app.payload.event.DataEvent;
import sdk.tracker.app.payload.event.DataEvents;
import sdk.tracker.app.payload.event.DataManager;
import sdk.tracker.app.profile.instance.DataDeleter;

/**
 * Resolves a standard deeplink path through the smartlink service,
 * with its own timeout.
 */
public final class JobProcessStandardDeeplink extends Job {

    public static final Logger LOGGER = LogManager.getInstance().buildClassLogger("Tracker", "JobProcessStandardDeeplink");

    /**
     * Captured at construction, so the instant-app install time reflects when the job was created
     * rather than when it ran.
     */
    public final long createdTime = TimeHelper.now();

    public final long completeTimeout;

    /**
     * The path being resolved. It is sent as the "path" query parameter and used as the fallback
     * destination.
     */
    public final String path;

    public final DeeplinkListener listener;

    /**
     * Set when the timer is armed; only used for the duration logged on completion.
     */
    public long processStartTime = 0;

    /**
     * Null before arming and after completeWithResult cancels it, which is what the check in
     * runAction relies on.
     */
    public Task timeoutTask = null;

    /**
     * Set by the timeout callback after its result is delivered. It is volatile because
     * fetchSmartlink reads it without the lock.
     */
    public transient volatile boolean timedOut = false;

    public final DataDeleter profile;

    public final SdkConfig appContext;

    public final Features features;

    public JobProcessStandardDeeplink(
            JobContext context,
            DataDeleter profile,
            SdkConfig appContext,
            Features features,
            String path,
            long completeTimeout,
            final DeeplinkListener listener) {
        super("JobProcessStandardDeeplink", appContext.getTaskManager(), ThreadType.IO, context);

        this.profile = profile;
        this.appContext = appContext;
        this.features = features;
        this.path = path;
        this.completeTimeout = completeTimeout;
        this.listener = listener;
    }

    public static JobHandle create(
            JobContext context,
            DataDeleter profile,
            SdkConfig appContext,
            Features features,
            String path,
            long completeTimeout,
            final DeeplinkListener listener) {
        return new JobProcessStandardDeeplink(context, profile, appContext, features, path, completeTimeout, listener);
    }

    @Override
    public boolean shouldStart() {
        // Unlike the deferred job, this job starts without waiting for the init response.
        return true;
    }

    /**
     * A missing "click_url" yields "", which queueClickUrl treats as nothing to queue.
     */
    public final String parseClickUrl(JsonObject data) {
        return data.getString("click_url", "");
    }

    /**
     * The timer is cancelled before the completed check, so even a dropped late result stops it.
     * The listener call is handed to the primary thread after the synchronized block ends.
     */
    public final void completeWithResult(final Deeplink deeplink, final String resultSource) {

        synchronized (this) {
            if (this.timeoutTask != null) {
                this.timeoutTask.cancel();
                this.timeoutTask = null;
            }

            if (isCompleted() || this.timedOut) {
                LOGGER.trace("Already completed, aborting");
                return;
            }

            double duration = TimeHelper.millisToSeconds(TimeHelper.now() - this.processStartTime);
            double sinceStart = TimeHelper.secondsSince(this.appContext.getStartTimeMillis());
            // The destination equals path when the fallback was used, which the log reports as
            // "the original".
            boolean unknown = this.path.equals(deeplink.getDestination());
            LOGGER.debug("Completed processing a standard deeplink at " + sinceStart + " seconds with a duration of " + duration + " seconds");
            LOGGER.debug("Deeplink result was " + (unknown ? "the original" : "an enhanced") + " destination");
            LOGGER.debug("Deeplink result was " + resultSource);
            LOGGER.trace("Process deeplink completed, notifying listener");
        }

        this.appContext.getTaskManager().runOnPrimaryThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JobProcessStandardDeeplink.this.listener.onResult(deeplink);
                    }
                }
        );
    }

    public final void queueClickUrl(String baseUrl) {
        LOGGER.trace("Queuing the click url");

        if (baseUrl.isEmpty()) {
            LOGGER.trace("No click url, skipping");
            return;
        }
        // {device_id} gets the custom device id when coalesce finds one set, otherwise the regular
        // device id; {type} gets a fixed string.
        baseUrl = baseUrl.replace("{device_id}", StringHelper.coalesce(this.profile.getMain().getCustomDeviceId(), this.profile.getMain().getDeviceId()));
        baseUrl = baseUrl.replace("{type}", "kochava_device_id");
        // An unparseable url becomes Uri.EMPTY instead of failing, and the click event is still
        // queued with it.
        final Uri parsedUrl = StringHelper.optUri(baseUrl, Uri.EMPTY);

        // The event carries the SDK start time, the start count and the current time alongside the
        // url. It is only added to the profile's event queue here, not sent.
        final DataEvent event = DataEvents.build(
                DataManager.Click,
                this.appContext.getStartTimeMillis(),
                this.profile.getMain().getStartCount(),
                TimeHelper.now(),
                parsedUrl);
        this.profile.getEventQueue().add(event);
    }

    public final Uri buildSmartlinkUri() {
        // appendQueryParameter encodes the value, so a path of "/promo" is sent as path=%2Fpromo.
        return DataManager.Smartlink.getUrl().buildUpon()
                .appendQueryParameter("path", path)
                .build();
    }

    public final void persistInstantAppDeeplink() {
        // Both the instant-apps setting and actually running as an instant app are required.
        if (!this.appContext.isInstantAppsEnabled() || !this.appContext.isInstantApp()) {
            return;
        }
        // The app id is the instant-app guid, else the app guid, else "". The url is the raw path,
        // and the time is createdTime in seconds.
        final InstallPayload install = InstallInfo.create(
                StringHelper.optString(StringHelper.coalesce(this.profile.getMain().getInstantAppGuid(), this.appContext.getAppGuid()), ""),
                path,
                TimeHelper.toSecondsLong(createdTime));
        // The record is stored on the profile and passed to the instant-app handler, then storage
        // is committed so it is persisted.
        this.profile.getInstall().setInstantAppDeeplink(install);
        this.features.getInstantAppHandler().onDeeplink(install);
        this.appContext.getStorage().commit();
        LOGGER.trace("Persisted instant app deeplink");
    }

    public final void fetchSmartlink() {
        LOGGER.trace("Has path, querying deeplinks API");
        // Blocks the IO thread for up to the request timeout from the init response, passing the
        // job's attempt count.
        final NetworkResponse response = DataEvents.build(
                        DataManager.Smartlink,
                        this.appContext.getStartTimeMillis(),
                        this.profile.getMain().getStartCount(),
                        System.currentTimeMillis(),
                        buildSmartlinkUri())
                .transmit(this.appContext.getContext(), getAttempt(), this.profile.getInit().getResponse().getNetworking().getRequestTimeout());

        // Called once the blocking request returns, before the response is examined.
        checkState();

        final Deeplink deeplink;
        final String resultSource;
        // A failed request or an expired timer gives the path as the destination and queues no
        // click event. When timedOut is set, completeWithResult drops this result anyway.
        if (!response.isSuccess() || timedOut) {
            LOGGER.trace("Process deeplink network request failed or timed out, not retrying");
            deeplink = DeeplinkResult.create(JsonHelper.build(), path);
            resultSource = "unavailable because the network request failed";
        }
        else {
            final JsonObject jsonResponse = response.getData().asJsonObject();
            final String instantAppLink = parseClickUrl(jsonResponse.getJsonObject("instant_app_app_link", true));
            final String appLink = parseClickUrl(jsonResponse.getJsonObject("app_link", true));

            // The instant-app link is used only when instant-app mode applies and the link is not
            // blank. Otherwise the regular app link is queued, and an empty one is skipped.
            if (this.appContext.isInstantAppsEnabled() && this.appContext.isInstantApp() && !StringHelper.isNullOrBlank(instantAppLink)) {
                queueClickUrl(instantAppLink);
            }
            else {
                queueClickUrl(appLink);
            }

            // The destination in the returned "deeplink" object wins. If it has none, path is
            // written in as the destination, and a null object is replaced by an empty one.
            deeplink = DeeplinkResult.create(jsonResponse.getJsonObject("deeplink", true), path);
            resultSource = "from the smartlink service";
        }

        completeWithResult(deeplink, resultSource);
    }

    @Override
    public void runAction() {
        // Estimate the time it ran at
        LOGGER.debug("Started at " + TimeHelper.secondsSince(this.appContext.getStartTimeMillis()) + " seconds");

        // The SDK-disabled and feature-disabled exits complete with the path before any timer is
        // armed or any request is made.
        if (this.profile.getInit().getResponse().getGeneral().isSdkDisabled()) {
            LOGGER.trace("SDK disabled, aborting");
            final Deeplink deeplink = DeeplinkResult.create(JsonHelper.build(), path);
            completeWithResult(deeplink, "ignored because the sdk is disabled");
            return;
        }

        // ensure kill switch is enabled
        if (!this.features.isAllowed(DataManager.Smartlink)) {
            LOGGER.trace("Payload disabled, aborting");
            final Deeplink deeplink = DeeplinkResult.create(JsonHelper.build(), path);
            completeWithResult(deeplink, "ignored because the feature is disabled");
            return;
        }

        // A timer is armed only when none is pending, so a later run keeps the first deadline and
        // start time.
        if (this.timeoutTask == null) {
            long remoteTimeout = this.profile.getInit().getResponse().getDeeplinks().getRemoteTimeout();
            long localTimeout = this.profile.getInit().getResponse().getDeeplinks().getLocalTimeout();

            // The caller's completeTimeout is passed through MathHelper.clamp with the remote and
            // local timeouts from the init response. The result is the timer's delay in
            // milliseconds.
            final long timeout = MathHelper.clamp(this.completeTimeout, remoteTimeout, localTimeout);
            this.processStartTime = TimeHelper.now();
            LogManager.logDiagnostic(LOGGER, "Processing a standard deeplink with a timeout of " + TimeHelper.millisToSeconds(timeout) + " seconds");

            // completeWithResult runs before timedOut is set. Setting the flag first would make
            // completeWithResult drop this timeout result. Both run under the job's lock, so no
            // other result is delivered in between.
            this.timeoutTask = this.appContext.getTaskManager().buildTask(ThreadType.IO, Tasks.wrap(new TimeoutCallback() {
                @Override
                public void onTimeout() {
                    LOGGER.trace("Deeplink process timed out, aborting");
                    // On timeout the path becomes the destination, as in the other unresolved
                    // outcomes.
                    final Deeplink deeplink = DeeplinkResult.create(JsonHelper.build(), path);
                    synchronized (JobProcessStandardDeeplink.this) {
                        completeWithResult(deeplink, "unavailable because the process request timed out");
                        timedOut = true;
                    }
                }
            }));

            // As soon as the timeout is reached, if it was not cancelled, we'll finish
            // the action.
            this.timeoutTask.startDelayed(timeout);
        }

        // Persisting runs before the network call, so the instant-app record exists even if the
        // request fails or times out.
        persistInstantAppDeeplink();
        fetchSmartlink();
    }

    @Override
    public long getStartDelayMillis() {
        // No start delay; shouldStart always allows the start.
        return 0;
    }
}
