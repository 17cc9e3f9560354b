/*
 * Runs when the phone number field fires an editor action. A non-empty trimmed number is sent for
 * verification unless it is already stored with a non-zero status. The request goes out as a local
 * broadcast of type 0, with progress shown first. Clearing the field wipes the stored phone_number
 * and hides the status icon.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;

/* compiled from: ProfileActivity */
final class ProfileActivity$4 implements TextView.OnEditorActionListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$4(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        this.this_.logger.log("onEditorAction");
        String value = v.getText().toString().trim();
        // The request is skipped only when the value equals the saved phone_number and
        // phone_number_status is non-zero. So a saved number with status 0 is sent again.
        if (!(value.length() <= 0 || (this.this_.prefs3.getString("phone_number", "").equals(value) && this.this_.prefs3.getInt("phone_number_status", 0) != 0))) {
            this.this_.logger.log("onEditorAction condition matched");
            this.this_.showProgress(this.this_.getString(R.string.please_wait));
            Intent intent = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION");
            intent.putExtra("PHONE_TO_VERIFY", value);
            intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", 0);
            LocalBroadcastManager.getInstance(this.this_).sendBroadcast(intent);
        } else {
            this.this_.logger.log("onEditorAction condition not matched");
        }
        // Only the number is cleared. phone_number_status keeps its old value.
        if (value.length() == 0) {
            this.this_.prefs3.edit().putString("phone_number", "").apply();
            this.this_.phoneStatusIcon.setVisibility(4);
        }
        // Returning false leaves the default editor-action handling in place.
        return false;
    }
}
