package com.elvalio.itelmobiledialer.util;

/**
 * Whether the user is in the app's screens, and when the current video stream started.
 */
public final class ActivityHelper {
    public static long videoStartTime;
    public static boolean userAway;
    public static long leftAt;

    /** The user pressed Home or switched apps from a screen. */
    public static void onUserLeave() {
        userAway = true;
        leftAt = System.currentTimeMillis();
    }

    public static void notifyResumed() {
        userAway = false;
    }
}
