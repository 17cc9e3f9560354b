/*
 * Packs four strings into one array extra under a name the caller chooses and sends it as a local
 * broadcast with a fixed action string, so it reaches only receivers registered with this app's
 * LocalBroadcastManager.
 */
package com.elvalio.itelmobiledialer.ims.a;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class DialerIntentSender {
    public Context context;
    public DialerIntentSender(Context context) {
        this.context = context;
    }
    
    public final void sendFileUploadIntent(String extraName, String first, String second, String third, String fourth) {
        Log.d("Jordan", "File TransfersendIntentMessageFileUploadToDialer");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The array keeps the argument order, so receivers read the values by index 0 to 3.
        String[] values = new String[]{first, second, third, fourth};
        intent.putExtra(extraName, values);
        // Local broadcast to the dialer UI
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
