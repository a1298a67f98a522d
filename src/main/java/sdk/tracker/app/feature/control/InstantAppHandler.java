/*
 * Writes an instant app's deeplink record, as UTF-8 JSON text, into the package manager's instant
 * app cookie. When the system refuses, it logs instead of throwing.
 */
package sdk.tracker.app.feature.control;

import android.content.Context;

import app.deeplink.job.InstallPayload;
import sdk.tracker.app.log.manager.LogManager;
import sdk.tracker.core.log.api.Logger;

/**
 * Hands the instant app's deeplink record to the installed app through the instant app cookie.
 */
public final class InstantAppHandler {

    /**
     * Shares the level held by LogManager, so its messages follow any setLevel call.
     */
    public static final Logger LOGGER = LogManager.getInstance().buildClassLogger("Tracker", "InstantAppHandler");

    public final Context context;

    public InstantAppHandler(Context context) {
        this.context = context;
    }

    public static InstantAppHandler build(Context context) {
        return new InstantAppHandler(context);
    }

    public void onDeeplink(InstallPayload install) {
        try {
            // Any Throwable from encoding or from the system call is caught below, so the caller's
            // flow always goes on.
            context.getPackageManager().setInstantAppCookie(install.toJson().toString().getBytes("UTF-8"));
        } catch (Throwable throwable) {
            // Missing before API 26 and on some systems; the record stays in the profile.
            LOGGER.warn("Unable to set the instant app cookie");
            LOGGER.warn(throwable);
        }
    }
}
