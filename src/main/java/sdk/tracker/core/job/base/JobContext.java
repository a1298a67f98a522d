/*
 * Lets a job post work onto its controller's thread.
 */
package sdk.tracker.core.job.base;

public interface JobContext {
    /**
     * Runs on the controller's thread.
     */
    void execute(Runnable runnable);
}
