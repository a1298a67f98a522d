/*
 * A callback that Tasks.wrap turns into a Runnable calling onTimeout.
 */
package sdk.tracker.core.task.action.callback;

public interface TimeoutCallback {
    void onTimeout();
}
