/*
 * Turns a screen index into a display title. The index picks a class name from the string array
 * activity_000_classes, that name is joined to the package name to find the activity, and the
 * activity's label is then read through the PackageManager.
 */
package com.evsalix.mpokoratombejuly;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The manifest label of the screen at index in activity_000_classes, or the app's label when
     * there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // A negative or too large index skips the lookup and gets the app's label directly.
        if (index >= 0 && index < classNames.length) {
            try {
                // The component name is the package name, a dot and the array entry, so each entry
                // must be a class name relative to the package; an entry with no matching activity
                // throws NameNotFoundException.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
