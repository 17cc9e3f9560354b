package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.view.View;

import com.countrycom.bubbletone.R;

/* compiled from: ProfileActivity */
final class ProfileActivity$24 implements View.OnClickListener {
    /* synthetic */ final Dialog val$dialog;
    /* synthetic */ final ProfileActivity val$this_;

    ProfileActivity$24(ProfileActivity profileActivity, Dialog dialog) {
        this.val$this_ = profileActivity;
        this.val$dialog = dialog;
    }

    /**
     * Presence option: sets presenceStatus to "available" with the active icon, then closes the
     * dialog.
     */
    public final void onClick(View view) {
        this.val$dialog.dismiss();
        this.val$this_.presenceStatus = "available";
        this.val$this_.presenceIcon.setImageResource(R.drawable.active_status);
    }
}
