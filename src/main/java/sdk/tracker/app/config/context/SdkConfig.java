/*
 * Exposes, read-only, what one start of the SDK was given: the Android context, the app's and
 * partner's identifiers, the start time and session, the executor, the task queue and the stored
 * profile. The SDK's parts read them from this one place.
 */
package sdk.tracker.app.config.context;

import android.content.Context;

import sdk.tracker.app.profile.instance.DataDeleter;
import sdk.tracker.core.concurrency.executor.internal.ExecutorService;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.facade.engine.internal.TaskQueue;

/**
 * What one start of the SDK was given.
 */
public interface SdkConfig {
    ExecutorService getTaskManager();

    long getStartTimeMillis();

    Context getContext();

    String getAppGuid();

    String getPartnerName();

    String getInstantAppGuid();

    /**
     * True when an instant app guid was given.
     */
    boolean isInstantAppsEnabled();

    boolean isInstantApp();

    String getSdkVersion();

    String getSessionId();

    String getSource();

    TaskQueue getTaskQueue();

    JsonObject getWrapperInfo();

    /**
     * The stored profile.
     */
    DataDeleter getStorage();
}
