/*
 * Runs when the primary email field fires an editor action. A malformed address goes to
 * onInvalidEmail. A valid one is broadcast for verification as type 1, unless it matches the saved
 * emailaddress and that address has a non-zero status. An empty field clears the saved address and
 * hides its icon.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

/* compiled from: ProfileActivity */
final class ProfileActivity$6 implements TextView.OnEditorActionListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$6(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String verifyEmail = v.getText().toString().trim();
        if (verifyEmail.length() > 0) {
            // Format is checked before the saved state, so an invalid address never reaches the
            // broadcast.
            if (!NetworkUtil.isValidEmail(verifyEmail)) {
                this.this_.onInvalidEmail(verifyEmail);
            } else if (!this.this_.prefs3.getString("emailaddress", "").equals(verifyEmail) || this.this_.prefs3.getInt("emailaddress_status", 0) == 0) {
                this.this_.showProgress(this.this_.getString(R.string.please_wait));
                Intent intent = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION");
                intent.putExtra("EMAIL_TO_VERIFY", verifyEmail);
                intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", 1);
                LocalBroadcastManager.getInstance(this.this_).sendBroadcast(intent);
            }
        }
        // The emptiness check is separate from the branch above, and emailaddress_status is left
        // untouched.
        if (verifyEmail.length() == 0) {
            this.this_.prefs3.edit().putString("emailaddress", "").apply();
            this.this_.emailStatusIcon.setVisibility(4);
        }
        // Returning false leaves the default editor-action handling in place.
        return false;
    }
}
