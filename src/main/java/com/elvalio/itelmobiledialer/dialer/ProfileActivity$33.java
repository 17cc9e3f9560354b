package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/* compiled from: ProfileActivity */
final class ProfileActivity$33 implements DialogInterface.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$33(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    /**
     * Only closes the dialog; no other action is tied to this button.
     */
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
