package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;

/* compiled from: ProfileActivity */
final class ProfileActivity$15 implements DialogInterface.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$15(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    /**
     * No on the SIM redirection dialog leads to a second, non-cancelable question. Its Yes and No
     * buttons are ProfileActivity$16 and ProfileActivity$17.
     */
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ProfileActivity profileActivity = this.this_;
        String pushNotificationMessage = profileActivity.getString(R.string.call_redirection_bubbletone);
        AlertDialog.Builder builder = new AlertDialog.Builder(profileActivity);
        builder.setTitle(pushNotificationMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes_button, new ProfileActivity$16(profileActivity));
        builder.setNegativeButton(R.string.no_button, new ProfileActivity$17(profileActivity));
        builder.create().show();
    }
}
