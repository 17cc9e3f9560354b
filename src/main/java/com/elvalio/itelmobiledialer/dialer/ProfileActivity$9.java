/*
 * Click handler that opens the presence dialog only while the activity's editable flag is set.
 * Otherwise the click does nothing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/* compiled from: ProfileActivity */
final class ProfileActivity$9 implements View.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$9(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    public final void onClick(View v) {
        if (this.this_.editable) {
            this.this_.showPresencedlg();
        }
    }
}
