/*
 * Wraps one runnable on a scheduled pool so it can be started, restarted with a delay or
 * cancelled. Only the latest scheduling stays pending.
 */
package sdk.tracker.core.task.runner;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Task {

    public final ScheduledExecutorService pool;
    public final Runnable runnable;
    public Future<?> future = null;

    public Task(ScheduledExecutorService pool, Runnable runnable) {
        this.pool = pool;
        this.runnable = runnable;
    }

    public void start() {
        startDelayed(0);
    }

    public synchronized void startDelayed(long delayMillis) {
        // Cancels any pending run first, so starting twice reschedules instead of queueing a
        // second run.
        cancel();
        future = pool.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops a run that has not begun; one already running goes on.
     */
    public synchronized void cancel() {
        if (future != null) {
            // Passing false lets a run already in progress finish without interruption.
            future.cancel(false);
            future = null;
        }
    }
}
