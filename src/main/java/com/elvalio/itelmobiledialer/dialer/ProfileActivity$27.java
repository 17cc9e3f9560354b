package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.view.View;

/* compiled from: ProfileActivity */
final class ProfileActivity$27 implements View.OnClickListener {
    /* synthetic */ final Dialog val$dialog;
    /* synthetic */ final ProfileActivity val$this_;

    ProfileActivity$27(ProfileActivity profileActivity, Dialog dialog) {
        this.val$this_ = profileActivity;
        this.val$dialog = dialog;
    }

    /**
     * Cancel in the presence dialog: closes it and leaves presenceStatus unchanged.
     */
    public final void onClick(View view) {
        this.val$dialog.dismiss();
    }
}
