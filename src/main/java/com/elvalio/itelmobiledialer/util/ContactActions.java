package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks the dialer service to change a contact's state on the server.
 */
public final class ContactActions {

    /** The block sync (listening for CONTACT_UNBLOCK_ACTION) sends the unblock. */
    public static void unblockContact(Context context, String number) {
        Intent intent = new Intent("CONTACT_UNBLOCK_ACTION");
        intent.putExtra("UNBLOCK_CONTACT_NUMBER", number);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
