/*
 * Watches text edits and refreshes the call and SMS rate labels. An empty numberEdit resets both
 * labels to "not available". Any other change starts one CallRateTask and one SmsRateTask.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.Editable;
import android.text.TextWatcher;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.dialer.rate.CallRateTask;

/* compiled from: ProfileActivity */
final class ProfileActivity$2 implements TextWatcher {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$2(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // The emptiness check reads numberEdit, but the lookups use the changed text s.
        if (this.this_.numberEdit.getText().length() <= 0) {
            this.this_.callRateText.setText(R.string.rate_not_available);
            this.this_.smsRateText.setText(R.string.rate_not_available);
            return;
        }
        // Every non-digit is stripped first, so "+1 (555) 010" is sent as "1555010". Each
        // keystroke starts a new pair of tasks.
        new CallRateTask(this.this_).execute(new String[]{s.toString().replaceAll("\\D", "")});
        this.this_.new SmsRateTask().execute(new String[]{s.toString().replaceAll("\\D", "")});
    }

    public final void afterTextChanged(Editable s) {
    }
}
