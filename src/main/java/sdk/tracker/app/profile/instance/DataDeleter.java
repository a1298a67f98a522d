/*
 * Describes the stored profile as four sections reached through getters. They hold the init
 * answer, the launch and identity data, the install attribution with the instant app deeplink, and
 * the outgoing event queue. execute loads the profile on the executor and calls back there. finish
 * ends its use, optionally clearing all stored data.
 */
package sdk.tracker.app.profile.instance;

import app.deeplink.job.InstallPayload;
import sdk.tracker.app.attribution.install.AttributionStatus;
import sdk.tracker.app.payload.event.DataEvent;
import sdk.tracker.core.json.model.JsonObject;
import sdk.tracker.core.task.internal.TaskCallback;

/**
 * The stored profile, in sections.
 */
public interface DataDeleter {
    /**
     * Loads the profile on the executor and counts the launch, then calls back there.
     */
    void execute(TaskCallback callback);

    /**
     * Stops the profile; with deleteData all stored data is cleared.
     */
    void finish(boolean deleteData);

    void commit();

    Init getInit();

    Main getMain();

    Install getInstall();

    EventQueue getEventQueue();

    interface Init {
        /**
         * True once init was answered or failed in this launch.
         */
        boolean isReady();

        /**
         * The last stored answer, or the defaults.
         */
        InitResponse getResponse();

        /**
         * Stores the answer and makes init ready; null keeps the last stored answer.
         */
        void setResponse(JsonObject response);
    }

    interface Main {
        boolean isFirstLaunch();

        int getStartCount();

        String getDeviceId();

        String getCustomDeviceId();

        String getInstantAppGuid();

        /**
         * Pairs with getInstantAppGuid, which reads back the value stored here.
         */
        void setInstantAppGuid(String instantAppGuid);

        /**
         * The values last sent for a payload type, by its name.
         */
        JsonObject getWatchedValues(String payloadName);

        /**
         * Stores what getWatchedValues returns for the same payload name.
         */
        void setWatchedValues(String payloadName, JsonObject values);
    }

    interface Install {
        AttributionStatus getAttribution();

        void setAttribution(AttributionStatus attribution);

        void setInstantAppDeeplink(InstallPayload install);
    }

    interface EventQueue {
        /**
         * Sent in order on the executor, unless paused.
         */
        void add(DataEvent event);

        /**
         * Controls the pause that add's ordering rule refers to: while paused, added events are
         * not sent.
         */
        void setPaused(boolean paused);
    }
}
