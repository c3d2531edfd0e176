/*
 * Decides whether a package can't be used: it can't when its application info says not enabled,
 * when its enabled setting is disabled or user-disabled, or when either lookup throws because the
 * name is unknown or invalid.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
    /**
     * True when the package is not installed or is disabled.
     */
    public static boolean isPackageBlocked(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            int state = pm.getApplicationEnabledSetting(packageName);
            return !pm.getApplicationInfo(packageName, 0).enabled
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return true;
        }
    }
}
