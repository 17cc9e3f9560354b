/*
 * Holds one process-wide LocalBroadcastManager for in-app broadcasts. init must run before send,
 * or send dereferences a null manager.
 */
package com.elvalio.itelmobiledialer.braodcast;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class LocalBroadcaster {
    /**
     * Set only by init; a later init replaces it.
     */
    private static LocalBroadcastManager manager;

    public LocalBroadcaster() {
    }

    public static void init(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    public static void send(Intent intent) {
        manager.sendBroadcast(intent);
    }
}
