/*
 * Wraps two PackageManager queries so that callers test for null instead of catching
 * NameNotFoundException.
 */
package app.core;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Looks up installed activities and applications by name; null when the package manager does not
 * know them.
 */
public final class PackageLookup {
    public static ActivityInfo findActivity(PackageManager packageManager, String packageName, String activityName)
    {
        try
        {
            // Flags 0 asks for the basic ActivityInfo with no extra metadata; the ComponentName
            // joins the package with the activity's class name.
            return packageManager.getActivityInfo(new ComponentName(packageName, activityName), 0);
        } catch(PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public static ApplicationInfo findApplication(PackageManager packageManager, String packageName)
    {
        try
        {
            // Flags 0 again gives only the basic ApplicationInfo, which is enough to tell whether
            // the package is installed.
            return packageManager.getApplicationInfo(packageName, 0);
        } catch(PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
