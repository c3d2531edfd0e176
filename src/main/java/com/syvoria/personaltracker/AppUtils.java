/*
 * Checks a service class by name against the list of running services that ActivityManager
 * returns; Integer.MAX_VALUE asks for all of them.
 */
package com.syvoria.personaltracker;

import android.app.ActivityManager;
import android.content.Context;

public class AppUtils {
    /**
     * Whether a service of this app with the given class is running.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Classes match by their fully qualified name.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
