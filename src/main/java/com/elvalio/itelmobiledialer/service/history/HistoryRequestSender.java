/*
 * Sends local broadcasts that ask for IM history: one for a single chat or group up to an end
 * time, and one for the main history list. The end time travels as a decimal string, so receivers
 * must parse it back to a number.
 */
package com.elvalio.itelmobiledialer.service.history;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class HistoryRequestSender {
    public static void sendUserHistoryRequest(Context context, String target, boolean
            groupAnw, long endTime) {
        Intent intent = new Intent("SEND_IM_USER_HISTORY_REQUEST_ACTION");
        // The same target string goes under the group-id key or the number key, depending on the
        // flag.
        if (groupAnw) {
            intent.putExtra("KEY_GROUP_ID", target);
        } else {
            intent.putExtra("KEY_NUMBER", target);
        }
        intent.putExtra("NOTIFY_ENABLED", true);
        intent.putExtra("USER_HISTORY_REQUEST_END_TIME", String.valueOf(endTime));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendMainHistoryRequest(Context context, long endTime) {
        Intent intent = new Intent("SEND_IM_MAIN_HISTORY_REQUEST_ACTION");
        intent.putExtra("MAIN_HISTORY_END_TIME", String.valueOf(endTime));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
