/*
 * Adapts a TimeoutCallback into a Runnable, so a timeout can be scheduled like any other task.
 */
package sdk.tracker.core.task.action.callback;

public final class Tasks {

    public static Runnable wrap(final TimeoutCallback callback) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onTimeout();
            }
        };
    }
}
