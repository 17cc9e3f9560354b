package com.elvalio.itelmobiledialer.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Brings what the user sees in line with the messages store: the tabs' unread counts, and the
 * notifications after the store was reset.
 */
public final class AppReset {

    /** The tabs count their unread messages again (messages were read). */
    public static void refresh() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("show_tab_notification", "");
        LocalBroadcastManager.getInstance(AppContextHolder.context).sendBroadcast(intent);
    }

    /** After the store was (re)opened: no notification tells of messages it no longer holds. */
    public static void reset() {
        NotificationManager manager = (NotificationManager) AppContextHolder.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
        refresh();
    }
}
