/*
 * Thin wrappers over android.util.Log that print only while UrlFactory.enabled is true, which is
 * its initial value; logWarning passes the exception so its stack trace is included.
 */
package com.elvalio.revechatsdk.Utility;

import android.util.Log;

public final class AppLogger {
    public static void logInfo(String tag, String message) {
        if (UrlFactory.enabled) {
            Log.i(tag, message);
        }
    }

    public static void logDebug(String tag, String message) {
        if (UrlFactory.enabled) {
            Log.d(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (UrlFactory.enabled) {
            Log.e(tag, message);
        }
    }

    public static void logWarning(String tag, Exception e) {
        if (UrlFactory.enabled) {
            Log.w(tag, "Exception:", e);
        }
    }
}
