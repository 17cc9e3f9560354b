package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.View;

/* compiled from: ProfileActivity */
final class ProfileActivity$10 implements View.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$10(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    /**
     * Opens the call forwarding screen on click, with the profile activity as the launching
     * context.
     */
    public final void onClick(View v) {
        ProfileActivity profileActivity = this.this_;
        profileActivity.startActivity(new Intent(profileActivity, CallForwardingActivity.class));
    }
}
