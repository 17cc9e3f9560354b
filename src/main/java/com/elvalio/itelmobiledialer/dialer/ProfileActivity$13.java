/*
 * Handles a click in ProfileActivity. It sends a local broadcast on the dialer GUI intent action
 * with requesttype "didForwardCallRunnable", then shows the activity's please-wait progress.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;

/* compiled from: ProfileActivity */
final class ProfileActivity$13 implements View.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$13(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    public final void onClick(View arg0) {
        // The intent carries only the requesttype extra, and it stays inside the app through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this.this_).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("requesttype", "didForwardCallRunnable"));
        this.this_.showProgress(this.this_.getString(R.string.please_wait));
    }
}
