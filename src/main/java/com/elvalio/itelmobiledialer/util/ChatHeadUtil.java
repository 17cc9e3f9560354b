package com.elvalio.itelmobiledialer.util;

import android.os.Build;
import android.provider.Settings;

/**
 * Whether a chat head (a bubble drawn over other apps) may show.
 */
public final class ChatHeadUtil {

    /** Only with the "draw over other apps" permission, from Android 6 asked of the user. */
    public static boolean canShowChatHead(String chatId, int unreadCount) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(AppContextHolder.context);
    }
}
