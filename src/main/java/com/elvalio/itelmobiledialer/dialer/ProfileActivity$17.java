package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/* compiled from: ProfileActivity */
final class ProfileActivity$17 implements DialogInterface.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$17(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    /**
     * No on the second dialog: nothing is sent and the toggle is restored.
     */
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.this_.restoreCallRedirectionToggle();
    }
}
