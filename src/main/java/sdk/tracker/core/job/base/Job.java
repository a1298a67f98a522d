/*
 * Runs a job as a series of passes on its thread type, all state guarded by the job's own lock.
 * start schedules the first pass after a delay, and each pass calls runAction. The job finishes
 * after a pass unless runAction called waitForResume. A later resume schedules the next pass, or
 * marks it to run right after the current one. finish from any thread makes later passes stop, and
 * checkState can abort a pass mid-way.
 */
package sdk.tracker.core.job.base;

import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.log.api.Logger;
import sdk.tracker.core.task.runner.ThreadType;

/**
 * Runs runAction on its thread once shouldStart allows. A pass that returns without
 * waitForResume finishes the job; resume runs another pass.
 */
public abstract class Job implements JobHandle {

    public static final Logger LOGGER = LogManager.getInstance().buildClassLogger("Tracker", "Job");

    public final String id;
    public final ExecutorService executor;
    public final ThreadType threadType;
    public final JobContext controller;

    /**
     * True from start until finish; resume is ignored outside this span.
     */
    private boolean running = false;
    /**
     * Once set it stays set, so later start and finish calls do nothing.
     */
    private boolean completed = false;
    /**
     * Set through waitForResume and cleared when each pass begins; after the pass it decides
     * whether the job finishes.
     */
    private boolean waiting = false;
    // A pass is scheduled or running; a resume then only marks resumed.
    private boolean busy = false;
    /**
     * Records a resume that arrived while a pass was in flight, to be run as soon as that pass
     * ends.
     */
    private boolean resumed = false;
    /**
     * Counts passes run, so the first pass sees 1.
     */
    private int attempt = 0;

    public Job(String id, ExecutorService executor, ThreadType threadType, JobContext controller) {
        this.id = id;
        this.executor = executor;
        this.threadType = threadType;
        this.controller = controller;
    }

    public abstract boolean shouldStart();

    public abstract void runAction();

    public abstract long getStartDelayMillis();

    /**
     * Called again by the controller until shouldStart allows; later calls do nothing.
     */
    @Override
    public final synchronized void start() {
        // shouldStart is asked under the job's lock, so it never runs alongside another
        // synchronized call on this job.
        if (running || completed || !shouldStart()) {
            return;
        }
        running = true;
        schedule(getStartDelayMillis());
    }

    @Override
    public final synchronized void finish(boolean success) {
        if (completed) {
            return;
        }
        running = false;
        completed = true;
        LOGGER.trace(id + (success ? " completed" : " stopped"));
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    @Override
    public final synchronized boolean isCompleted() {
        return completed;
    }

    public final synchronized int getAttempt() {
        return attempt;
    }

    /**
     * Must be called from inside runAction, because pass clears the flag when a pass begins; a
     * call made between passes is lost.
     */
    public final synchronized void waitForResume() {
        waiting = true;
    }

    public final synchronized void resume() {
        if (!running) {
            return;
        }
        if (busy) {
            resumed = true;
        } else {
            // Nothing is scheduled or running, so the next pass starts at once.
            schedule(0);
        }
    }

    /**
     * Stops a pass whose job completed while it waited, such as on the network.
     */
    public final void checkState() {
        if (isCompleted()) {
            throw new IllegalStateException(id + " already completed");
        }
    }

    private void schedule(long delayMillis) {
        // Set before the task is built, so a resume arriving before the pass runs is recorded
        // instead of scheduling a second pass.
        busy = true;
        executor.buildTask(threadType, new Runnable() {
            @Override
            public void run() {
                pass();
            }
        }).startDelayed(delayMillis);
    }

    private void pass() {
        synchronized (this) {
            waiting = false;
            resumed = false;
            // Counted under the lock, so getAttempt from another thread sees each pass's number.
            attempt++;
        }
        try {
            runAction();
        } catch (Throwable throwable) {
            // A throw after finish, such as the one checkState raises, is expected and not logged;
            // any other throw ends the job as failed.
            if (!isCompleted()) {
                LOGGER.warn(throwable);
                finish(false);
            }
        }
        synchronized (this) {
            busy = false;
            // The job finished during the pass, by finish or by the catch above, so nothing more
            // is scheduled.
            if (!running) {
                return;
            }
            if (!waiting) {
                // A pass that did not ask to wait completes the job as successful.
                finish(true);
            } else if (resumed) {
                // A resume came during this pass, so the next pass is scheduled now; otherwise the
                // job idles, busy false, until resume is called.
                schedule(0);
            }
        }
    }
}
