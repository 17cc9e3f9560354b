/*
 * Handles the gallery choice in the image-source dialog. It asks the activity to pick a profile
 * image from the gallery, then closes the dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.view.View;

/* compiled from: ProfileActivity */
final class ProfileActivity$20 implements View.OnClickListener {
    /* synthetic */ final Dialog val$dialog;
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$20(ProfileActivity this$0, Dialog dialog) {
        this.this_ = this$0;
        this.val$dialog = dialog;
    }

    public final void onClick(View view) {
        // The pick starts while the dialog is still showing, and the dialog is dismissed
        // afterwards.
        this.this_.safePickProfileImage("gallery");
        this.val$dialog.dismiss();
    }
}
