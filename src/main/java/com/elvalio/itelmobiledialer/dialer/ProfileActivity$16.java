package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.bubbletone.AllCallsBubbleToneManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

/* compiled from: ProfileActivity */
final class ProfileActivity$16 implements DialogInterface.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$16(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    /**
     * Yes on the second dialog. The switch request follows the toggle only when a DID_NUMBER is
     * stored in prefs3. With none, a toast explains and a checked toggle is reset.
     */
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.this_.prefs3.getString("DID_NUMBER", "").length() == 0) {
            if (this.this_.allCallsToggle.isChecked()) {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.the_service_is_available_for_users_with_purchased_number));
                this.this_.allCallsToggle.setChecked(false);
            }
        } else if (this.this_.allCallsToggle.isChecked()) {
            new AllCallsBubbleToneManager(this.this_).sendSwitchRequest(this.this_.username, "ON");
        } else {
            new AllCallsBubbleToneManager(this.this_).sendSwitchRequest(this.this_.username, "OFF");
        }
    }
}
