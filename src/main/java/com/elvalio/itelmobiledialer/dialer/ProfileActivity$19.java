/*
 * Handles the camera choice in the image-source dialog. It creates a file for the photo and stores
 * its file URI in the activity's cameraImageUri. Then it requests camera image permission and
 * closes the dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.IOException;

/* compiled from: ProfileActivity */
final class ProfileActivity$19 implements View.OnClickListener {
    /* synthetic */ final Dialog val$dialog;
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$19(ProfileActivity this$0, Dialog dialog) {
        this.this_ = this$0;
        this.val$dialog = dialog;
    }

    public final void onClick(View view) {
        try {
            this.this_.cameraImageUri = Uri.fromFile(NetworkUtil.createImageFile());
        } catch (IOException ex) {
            Log.e("MyProfileActivity", "Exception creating Image File " + ex);
            ex.printStackTrace();
        }
        this.this_.requestCameraImagePermission();
        this.val$dialog.dismiss();
    }
}
