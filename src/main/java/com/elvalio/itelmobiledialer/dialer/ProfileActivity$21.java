/*
 * Permission result for the camera image request. When permission is granted, picking a profile
 * image from the camera starts.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.permissions.PermissionCallback;

/* compiled from: ProfileActivity */
final class ProfileActivity$21 implements PermissionCallback {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$21(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    @Override
    public final void onGranted() {
        this.this_.safePickProfileImage("camera");
    }

    /**
     * Denial is ignored: no message is shown and nothing is picked.
     */
    @Override
    public final void onDenied() {
    }
}
