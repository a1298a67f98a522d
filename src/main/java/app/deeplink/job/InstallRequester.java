/*
 * Contract for an install request that reports a deeplink to a listener.
 */
package app.deeplink.job;

import app.deeplink.DeeplinkListener;

public interface InstallRequester {
    void requestInstall(String appGuid, long stalePeriod, DeeplinkListener listener);
}
