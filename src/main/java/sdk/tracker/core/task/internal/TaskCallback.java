/*
 * A completion callback, which the profile's execute calls once loading is done.
 */
package sdk.tracker.core.task.internal;

public interface TaskCallback {
    void onCompleted();
}
