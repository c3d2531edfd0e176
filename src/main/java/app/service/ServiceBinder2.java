/*
 * Wraps service binding in a lazily created singleton and refuses to bind when PackageChecker
 * reports the intent's explicit target package as blocked. Unbinding passes straight to the
 * context.
 */
package app.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import util.PackageChecker;

public class ServiceBinder2 {
    private static final Object lock = new Object();
    /**
     * volatile ensures that a thread seeing a non-null instance also sees it fully constructed
     * under the double-checked locking below.
     */
    private static volatile ServiceBinder2 instance;

    private ServiceBinder2() {
    }

    public static ServiceBinder2 getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // Checked again inside the lock, so two threads racing past the first check still
                // create only one instance.
                if (instance == null) {
                    instance = new ServiceBinder2();
                }
            }
        }
        return instance;
    }

    @SuppressLint("UntrackedBindService")
    public void unbindService(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    // Binding is refused when the target component's package is blocked
    public final boolean bindService(Context context, String str, Intent intent, ServiceConnection serviceConnection, int flags) {
        ComponentName component = intent.getComponent();
        // An intent without an explicit component skips the package check and is bound as usual; a
        // blocked package makes the method return false without binding.
        if (!(component == null ? false : PackageChecker.isPackageBlocked(context, component.getPackageName()))) {
            return context.bindService(intent, serviceConnection, flags);
        }
        return false;
    }

}
