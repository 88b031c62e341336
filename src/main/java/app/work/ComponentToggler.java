/*
 * Turns an app component (receiver, activity or service, named by class) on or off through
 * PackageManager, without killing the app. Success is logged at debug level. Any exception is
 * caught and logged as an error rather than thrown to the caller.
 */
package app.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.work.Logger;

public class ComponentToggler {
    private static final String TAG = Logger.tagWithPrefix("PackageManagerHelper");

    /**
     * Enables/disables components like {@link android.content.BroadcastReceiver}s, {@link android.app.Activity}s and {@link android.app.Service}s.
     *
     * @param context    Context
     * @param klazz      Class to enable/disable
     * @param enabled    {@code true} to enable, {@code false} to disable
     */
    public static void setComponentEnabled(
            Context context,
            Class<?> klazz,
            boolean enabled) {
        try {
            PackageManager pm = context.getPackageManager();
            // The component name is built from the context's package and the class name, so it
            // only targets components of this app.
            ComponentName componentName = new ComponentName(context, klazz.getName());
            int newState;
            if (enabled) {
                newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            // DONT_KILL_APP keeps the running process alive while the change is applied.
            pm.setComponentEnabledSetting(
                    componentName,
                    newState,
                    PackageManager.DONT_KILL_APP);
            Logger.get()
                    .debug(
                            TAG,
                            klazz.getName() + " " + (enabled ? "enabled" : "disabled"));
        } catch (Exception e) {
            Logger.get()
                    .error(
                            TAG,
                            klazz.getName() + "could not be " + (enabled ? "enabled" : "disabled"),
                            e);
        }
    }

}
