package com.elvalio.itelmobiledialer.xdatabase;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A generic local broadcaster. Sends the given key as a flag extra on the xdatabase action.
 *
 */
public final class XBroadcaster {

    private static LocalBroadcastManager broadcastManager;

    public static void init(Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * The argument is the extra key with value true, not the intent action. Every broadcast uses
     * the same action. init must run first.
     */
    public static void broadcastChange(String extraKey) {
        Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.xdatabase");
        broadcastIntent.putExtra(extraKey, true);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
