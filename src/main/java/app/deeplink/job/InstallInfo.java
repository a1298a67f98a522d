/*
 * Immutable record of an app id, install url and install time that converts to and from the JSON
 * keys install_app_id, install_url and install_time.
 */
package app.deeplink.job;

import sdk.tracker.core.json.model.JsonHelper;
import sdk.tracker.core.json.model.JsonObject;

public final class InstallInfo implements InstallPayload {

    public final String installAppId;
    public final String installUrl;
    public final long installTime;

    public InstallInfo(String installAppId, String installUrl, long installTime) {
        this.installAppId = installAppId;
        this.installUrl = installUrl;
        this.installTime = installTime;
    }

    public static InstallPayload create(String installAppId, String installUrl, long installTime) {
        return new InstallInfo(installAppId, installUrl, installTime);
    }

    /**
     * Missing keys fall back to empty strings and a zero time, so fromData of an empty object
     * gives a toJson of {"install_app_id":"","install_url":"","install_time":0}.
     */
    public static InstallPayload fromData(JsonObject data) {
        String installAppId = data.getString("install_app_id", "");
        String installUrl = data.getString("install_url", "");
        long installTime = data.getLong("install_time", 0);

        return new InstallInfo(installAppId, installUrl, installTime);
    }

    @Override
    public JsonObject toJson() {
        JsonObject result = JsonHelper.build();

        result.setString("install_app_id", installAppId);
        result.setString("install_url", installUrl);
        result.setLong("install_time", installTime);

        return result;
    }
}
