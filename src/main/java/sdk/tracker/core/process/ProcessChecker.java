/*
 * Tells whether the code runs in the app's main process by comparing the process name with the
 * package name.
 */
package sdk.tracker.core.process;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public final class ProcessChecker {

    public static final ProcessChecker INSTANCE = new ProcessChecker();

    public static ProcessChecker getInstance() {
        return INSTANCE;
    }

    /**
     * The primary process is named after the package. Before API 28 there is no direct way to
     * ask, so every process counts as primary there.
     */
    public boolean isPrimaryProcess(Context context) {
        // On API 27 and below this returns true before reaching Application.getProcessName, which
        // exists only from API 28.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || context.getPackageName().equals(Application.getProcessName());
    }
}
