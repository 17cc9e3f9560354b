/*
 * Click handler that scrolls scrollParent by the tapped view's y plus the current scroll, and sets
 * verificationType to 1.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

/* compiled from: ProfileActivity */
final class ProfileActivity$5 implements View.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$5(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    public final void onClick(View v) {
        // For example, y=80 with scroll 40 scrolls to 120.
        this.this_.scrollParent.scrollTo(0, ((int) v.getY()) + this.this_.scrollParent.getScrollY());
        this.this_.verificationType = 1;
    }
}
