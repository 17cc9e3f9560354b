package com.elvalio.itelmobiledialer.xdatabase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reloads the message lists after a history fetch. The fetched messages are stored without a
 * change notification each, and one GENERIC_HISTORY_RECEIVED_ACTION broadcast follows the batch.
 */
final class XReloader {

    static void init(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
            }
        }, new IntentFilter("GENERIC_HISTORY_RECEIVED_ACTION"));
    }
}
