/*
 * Abstracts the SDK's threads: a serial queue for general work, tasks bound to a thread type,
 * posting to the primary thread, and a reset that discards pending work.
 */
package sdk.tracker.core.concurrency.executor.internal;

import sdk.tracker.core.task.runner.Task;
import sdk.tracker.core.task.runner.ThreadType;

public interface ExecutorService {
    /**
     * Runs on the one serial SDK thread, in order.
     */
    void execute(Runnable runnable);

    Task buildTask(ThreadType threadType, Runnable runnable);

    void runOnPrimaryThread(Runnable runnable);

    /**
     * Drops pending work and makes fresh threads, so the executor can be used again.
     */
    void reset();
}
