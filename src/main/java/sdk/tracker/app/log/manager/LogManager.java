/*
 * Keeps one mutable log level, starting at Log.INFO, in a process-wide singleton. Every Logger it
 * builds holds the same AtomicInteger, so setLevel or reset takes effect at once for all of them.
 */
package sdk.tracker.app.log.manager;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import sdk.tracker.core.log.api.Logger;

/**
 * Holds the one level that every logger of the SDK reads.
 */
public final class LogManager {

    public static final LogManager INSTANCE = new LogManager();

    /**
     * An Android Log priority; messages below it are dropped, so by default trace and debug are
     * hidden.
     */
    public final AtomicInteger level = new AtomicInteger(Log.INFO);

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public Logger buildClassLogger(String sdk, String className) {
        return new Logger(sdk, className, level);
    }

    public int getLevel() {
        return level.get();
    }

    public void setLevel(int value) {
        level.set(value);
    }

    public void reset() {
        level.set(Log.INFO);
    }

    /**
     * Diagnostics go out at info and their details at debug, so details appear only once the level
     * is Log.DEBUG or lower.
     */
    public static void logDiagnostic(Logger logger, String message) {
        logger.info(message);
    }

    public static void logDiagnosticDetail(Logger logger, String message) {
        logger.debug(message);
    }
}
