/*
 * Runs as a job that, once the init response is ready, resolves the first-launch deferred deeplink
 * and hands it to a DeeplinkListener. runAction checks the SDK and feature switches, arms a
 * timeout, then calls processDeferredDeeplink. That method either completes from the prefetch
 * result or the stored install attribution, or requests attribution and parks the job until
 * onAttributionResult resumes it. The timeout callback and every branch end in completeWithResult.
 * Under the job's monitor, completeWithResult cancels the timer and drops results that arrive
 * after completion or timeout, then posts the listener call to the primary thread.
 */
package app.deeplink.job;

import app.deeplink.Deeplink;
import app.deeplink.DeeplinkListener;
import app.deeplink.DeeplinkResult;
import sdk.tracker.core.job.base.Job;
import sdk.tracker.core.job.base.JobContext;
import sdk.tracker.core.job.base.JobHandle;
import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.log.api.Logger;
import sdk.tracker.core.task.action.callback.Tasks;
import sdk.tracker.core.task.action.callback.TimeoutCallback;
import sdk.tracker.core.task.runner.Task;
import sdk.tracker.core.task.runner.ThreadType;
import sdk.tracker.core.util.common.MathHelper;
import sdk.tracker.core.util.common.TimeHelper;
import sdk.tracker.facade.attribution.AttributionResult;
import sdk.tracker.facade.attribution.AttributionListener;
import sdk.tracker.app.attribution.install.AttributionProvider;
import sdk.tracker.app.attribution.install.AttributionStatus;
import sdk.tracker.app.config.context.SdkConfig;
import sdk.tracker.app.feature.control.Features;
import sdk.tracker.app.prefetch.result.PrefetchResult;
import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.app.payload.event.DataManager;
import sdk.tracker.app.profile.instance.DataDeleter;

/**
 * Resolves the deferred deeplink on first launch, from the prefetch
 * or the install attribution, with its own timeout.
 */
public final class JobProcessDeferredDeeplink extends Job implements AttributionListener {

    public static final Logger LOGGER = LogManager.getInstance().buildClassLogger("Tracker", "JobProcessDeferredDeeplink");

    public final long completeTimeout;
    public final DeeplinkListener listener;

    /**
     * Set when the timer is armed; only used for the duration logged on completion.
     */
    public long processStartTime = 0;

    /**
     * Pending timeout task. It is null before arming and after completeWithResult cancels it, and
     * runAction relies on that null check.
     */
    public Task timeoutTask = null;

    /**
     * Set by the timeout callback after its own result is delivered. It is volatile because
     * onAttributionResult reads it without taking the lock.
     */
    public transient volatile boolean timedOut = false;

    public final DataDeleter profile;

    public final SdkConfig appContext;

    public final Features features;

    public final AttributionProvider attributionService;

    public JobProcessDeferredDeeplink(
            JobContext context,
            DataDeleter profile,
            SdkConfig appContext,
            Features features,
            AttributionProvider attributionService,
            long completeTimeout,
            final DeeplinkListener listener) {
        // The job runs on the IO thread through the SDK's task manager.
        super("JobProcessDeferredDeeplink", appContext.getTaskManager(), ThreadType.IO, context);

        this.profile = profile;
        this.appContext = appContext;
        this.features = features;
        this.attributionService = attributionService;
        this.completeTimeout = completeTimeout;
        this.listener = listener;
    }

    public static JobHandle create(
            JobContext context,
            DataDeleter profile,
            SdkConfig appContext,
            Features features,
            AttributionProvider attributionService,
            long completeTimeout,
            final DeeplinkListener listener) {
        return new JobProcessDeferredDeeplink(context, profile, appContext, features, attributionService, completeTimeout, listener);
    }

    @Override
    public boolean shouldStart() {
        // The job waits for the init response because runAction and processDeferredDeeplink read
        // the kill switch, deeplink settings and prefetch result from it.
        return this.profile.getInit().isReady();
    }

    /**
     * Single exit for every outcome. The timer is cancelled before the completed check, so even a
     * dropped late result stops it. The listener call is handed to the primary thread only after
     * the synchronized block ends.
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
            // An empty destination means nothing was resolved, which the log reports as "the
            // original".
            boolean unknown = "".equals(deeplink.getDestination());
            LOGGER.debug("Completed processing a deferred deeplink at " + sinceStart + " seconds with a duration of " + duration + " seconds");
            LOGGER.debug("Deeplink result was " + (unknown ? "the original" : "an enhanced") + " destination");
            LOGGER.debug("Deeplink result was " + resultSource);
            LOGGER.trace("Process deeplink completed, notifying listener");

            if (isRunning()) {
                finish(true);
            }
        }

        this.appContext.getTaskManager().runOnPrimaryThread(
                new Runnable() {
                    @Override
                    public void run() {
                        JobProcessDeferredDeeplink.this.listener.onResult(deeplink);
                    }
                }
        );
    }

    /**
     * Process a deferred deeplink using the available services.
     *
     * Order of operations:
     * 1. First launch?
     *  - False -> INELIGIBLE
     * 2. Deferred flow is enabled?
     *  - False -> INELIGIBLE
     * 3. Has init-deeplink?
     *  - True -> COMPLETE
     * 4. Has install attribution?
     *  - False -> request it and resume when it arrives
     * 5. First install?
     *  - False -> INELIGIBLE
     * 6. Use install attribution - COMPLETE
     */
    public final void processDeferredDeeplink() {
        // Read before the first-launch check, but only consulted when it is the first launch.
        boolean deferredEnabled = this.profile.getInit().getResponse().getDeeplinks().isAllowDeferred();

        // Checks run in the order listed above. Each completion returns immediately, so no later
        // branch can deliver a second result.
        if (!this.profile.getMain().isFirstLaunch()) {
            completeWithResult(DeeplinkResult.empty(), "ignored because it's not the first launch");
            return;
        }
        if (!deferredEnabled) {
            completeWithResult(DeeplinkResult.empty(), "ignored because the deferred feature is disabled");
            return;
        }

        PrefetchResult initResult = this.profile.getInit().getResponse().getDeeplinks().getPrefetch();
        // The prefetch deeplink takes priority over install attribution. Its JSON supplies the
        // destination, with "" as the fallback when it has none.
        if (initResult != null && initResult.hasDeeplink()) {
            LOGGER.trace("First launch, using init deeplink");
            completeWithResult(DeeplinkResult.create(initResult.getDeeplink(), ""), "from the prefetch service");
            return;
        }

        AttributionStatus attributionStatus = this.profile.getInstall().getAttribution();
        // Without stored attribution the job cannot tell a first install from a reinstall, so it
        // requests attribution and returns without completing. The armed timer still ends the job
        // with an empty result if resumption never comes.
        if (!attributionStatus.isRetrieved()) {
            LOGGER.trace("First launch, requesting install attribution");
            requestInstallAttribution();
            // Must remain alive to complete later
            waitForResume();
            return;
        }
        // A reinstall gets an empty result rather than the stored deferred deeplink.
        if (!attributionStatus.isFirstInstall()) {
            LOGGER.trace("First launch, reinstall, not using install attribution");
            completeWithResult(DeeplinkResult.empty(), "ignored because it's not the first install");
            return;
        }

        LOGGER.trace("First launch, using install attribution");
        // If this lookup returns null, create substitutes an empty object, so a result with an
        // empty destination is still delivered.
        completeWithResult(DeeplinkResult.create(attributionStatus.getRaw().getJsonObject("deferred_deeplink", true), ""), "from the attribution service");
    }

    /**
     * Runs the retrieval on the job's controller with this job as the AttributionListener, so the
     * answer comes back through onAttributionResult.
     */
    public final void requestInstallAttribution() {
        this.controller.execute(new Runnable() {
            @Override
            public void run() {
                JobProcessDeferredDeeplink.this.attributionService.retrieve(JobProcessDeferredDeeplink.this);
            }
        });
    }

    @Override
    public void onAttributionResult(AttributionResult attributionResult) {
        // Unlocked guard against attribution arriving after completion or timeout. resume is the
        // counterpart of waitForResume in processDeferredDeeplink.
        if (isCompleted() || timedOut) {
            LOGGER.trace("Already completed, ignoring install attribution response");
            return;
        }

        LOGGER.trace("Retrieved install attribution, resuming");
        resume();
    }

    @Override
    public void runAction() {
        // Estimate the time it ran at
        LOGGER.debug("Started at " + TimeHelper.secondsSince(this.appContext.getStartTimeMillis()) + " seconds");

        // The SDK-disabled and feature-disabled exits complete with an empty destination before
        // any timer is armed.
        if (this.profile.getInit().getResponse().getGeneral().isSdkDisabled()) {
            LOGGER.trace("SDK disabled, aborting");
            final Deeplink deeplink = DeeplinkResult.create(JsonHelper.build(), "");
            completeWithResult(deeplink, "ignored because the sdk is disabled");
            return;
        }

        // ensure kill switch is enabled
        if (!this.features.isAllowed(DataManager.Smartlink)) {
            LOGGER.trace("Payload disabled, aborting");
            final Deeplink deeplink = DeeplinkResult.create(JsonHelper.build(), "");
            completeWithResult(deeplink, "ignored because the feature is disabled");
            return;
        }

        // A timer is armed only when none is pending, so a later run keeps the first deadline and
        // start time instead of restarting them.
        if (this.timeoutTask == null) {
            long remoteTimeout = this.profile.getInit().getResponse().getDeeplinks().getRemoteTimeout();
            long localTimeout = this.profile.getInit().getResponse().getDeeplinks().getLocalTimeout();

            // The caller's completeTimeout is passed through MathHelper.clamp together with the
            // remote and local timeouts from the init response. The result is the timer's delay in
            // milliseconds.
            final long timeout = MathHelper.clamp(this.completeTimeout, remoteTimeout, localTimeout);
            this.processStartTime = TimeHelper.now();
            LogManager.logDiagnostic(LOGGER, "Processing a deferred deeplink with a timeout of " + TimeHelper.millisToSeconds(timeout) + " seconds");

            // completeWithResult runs before timedOut is set. Setting the flag first would make
            // completeWithResult drop this timeout result. Both run under the job's lock, so no
            // other result is delivered in between.
            this.timeoutTask = this.appContext.getTaskManager().buildTask(ThreadType.IO, Tasks.wrap(new TimeoutCallback() {
                @Override
                public void onTimeout() {
                    LOGGER.trace("Deeplink process timed out, aborting");
                    // An empty destination on timeout matches the other unresolved outcomes of
                    // this job.
                    final Deeplink deeplink = DeeplinkResult.create(JsonHelper.build(), "");
                    synchronized (JobProcessDeferredDeeplink.this) {
                        completeWithResult(deeplink, "unavailable because the process request timed out");
                        timedOut = true;
                    }
                }
            }));

            // As soon as the timeout is reached, if it was not cancelled, we'll finish
            // the action.
            this.timeoutTask.startDelayed(timeout);
        }

        // Called on every run of runAction, including runs where the timer already exists.
        processDeferredDeeplink();
    }

    @Override
    public long getStartDelayMillis() {
        // No start delay; the start is gated by shouldStart instead.
        return 0;
    }
}
