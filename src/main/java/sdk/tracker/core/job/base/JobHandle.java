/*
 * Gives a controller its controls over a job: start it, end it, and ask whether it has ended.
 */
package sdk.tracker.core.job.base;

public interface JobHandle {
    void start();

    void finish(boolean success);

    boolean isCompleted();
}
