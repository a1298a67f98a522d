/*
 * Names the thread pools a task can be built for; IO is the only one.
 */
package sdk.tracker.core.task.runner;

public enum ThreadType {
    /**
     * A small pool, so a timeout can fire while a job waits on the network.
     */
    IO
}
