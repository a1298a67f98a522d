/*
 * Decides whether a payload type may be sent, using the stored init answer and the task queue's
 * enabled privacy profiles. It also carries the instant app handler alongside them.
 */
package sdk.tracker.app.feature.control;

import java.util.Arrays;

import sdk.tracker.app.payload.event.DataManager;
import sdk.tracker.app.profile.instance.DataDeleter;
import sdk.tracker.app.profile.instance.InitResponse;
import sdk.tracker.facade.engine.internal.TaskQueue;
import sdk.tracker.facade.privacy.internal.PrivacyProfile;

public final class Features {

    public final DataDeleter profile;
    public final TaskQueue taskQueue;
    public final InstantAppHandler instantAppHandler;

    public Features(DataDeleter profile, TaskQueue taskQueue, InstantAppHandler instantAppHandler) {
        this.profile = profile;
        this.taskQueue = taskQueue;
        this.instantAppHandler = instantAppHandler;
    }

    public static Features build(DataDeleter profile, TaskQueue taskQueue, InstantAppHandler instantAppHandler) {
        return new Features(profile, taskQueue, instantAppHandler);
    }

    /**
     * False when the service disabled the SDK or denied the type, or an enabled privacy profile
     * names it.
     */
    public boolean isAllowed(DataManager type) {
        // Reads the last stored init answer, or its defaults; with no general section,
        // isSdkDisabled and isDenied both give false, so every type passes this first check.
        InitResponse.General general = profile.getInit().getResponse().getGeneral();
        if (general.isSdkDisabled() || general.isDenied(type.payloadName)) {
            return false;
        }
        for (PrivacyProfile privacyProfile : taskQueue.getEnabledPrivacyProfiles()) {
            // Matches by payload name, so a profile listing "session" blocks the Session type; one
            // enabled profile naming the type is enough to refuse it.
            if (Arrays.asList(privacyProfile.getPayloadNames()).contains(type.payloadName)) {
                return false;
            }
        }
        return true;
    }

    public InstantAppHandler getInstantAppHandler() {
        return instantAppHandler;
    }
}
