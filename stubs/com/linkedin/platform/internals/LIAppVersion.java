package com.linkedin.platform.internals;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the LinkedIn SDK (not served): whether LinkedIn's app, which does the
 * authorization, is on the device.
 */
public class LIAppVersion {
    public static boolean isLIAppCurrent(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
