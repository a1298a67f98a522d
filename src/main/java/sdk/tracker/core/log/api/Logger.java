/*
 * Writes messages at five priorities to the Android log under one tag, prefixed with the class
 * name. A level shared with other loggers filters them.
 */
package sdk.tracker.core.log.api;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes through android.util.Log when the shared level allows the message's priority.
 */
public final class Logger {

    public final String tag;
    public final String className;
    public final AtomicInteger level;

    public Logger(String tag, String className, AtomicInteger level) {
        this.tag = tag;
        this.className = className;
        this.level = level;
    }

    public void trace(Object message) {
        write(Log.VERBOSE, message);
    }

    public void debug(Object message) {
        write(Log.DEBUG, message);
    }

    public void info(Object message) {
        write(Log.INFO, message);
    }

    public void warn(Object message) {
        write(Log.WARN, message);
    }

    public void error(Object message) {
        write(Log.ERROR, message);
    }

    private void write(int priority, Object message) {
        // Priorities run from VERBOSE, 2, to ERROR, 6; with the level at INFO, 4, trace and debug
        // return here.
        if (priority < level.get()) {
            return;
        }
        // A Throwable logs its full stack trace; other messages go through String.valueOf, so null
        // prints as "null".
        String text = message instanceof Throwable ? Log.getStackTraceString((Throwable) message) : String.valueOf(message);
        Log.println(priority, tag, className + ": " + text);
    }
}
