/*
 * Reports whether the app runs as an instant app, guarding the platform call by API level.
 */
package sdk.tracker.core.util.internal;

import android.content.Context;
import android.os.Build;

public final class InstantAppChecker {

    /**
     * The && stops before PackageManager.isInstantApp on older devices, because that method does
     * not exist there; the result on those devices is false.
     */
    public static boolean isInstantApp(Context context) {
        // Instant apps exist from API 26 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }
}
