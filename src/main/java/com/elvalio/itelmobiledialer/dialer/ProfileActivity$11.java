package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.bubbletone.AllCallsBubbleToneManager;
import com.elvalio.itelmobiledialer.bubbletone.DidForwardManager;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

/* compiled from: ProfileActivity */
final class ProfileActivity$11 implements View.OnClickListener {
    /* synthetic */ final ProfileActivity this_;
    /* synthetic */ final String val$didNumber;

    ProfileActivity$11(ProfileActivity this$0, String str) {
        this.this_ = this$0;
        this.val$didNumber = str;
    }

    /**
     * Handles the all-calls toggle. In SIM redirection mode, turning it on asks for confirmation
     * and turning it off unsubscribes at once. Otherwise the toggle maps straight to an ON or OFF
     * switch request.
     */
    public final void onClick(View arg0) {
        if (DialerService.isSimRedirectionMode) {
            Log.d("ProfileActivity", "tbAllCallsInBubbleTone.isChecked() :" + this.this_.allCallsToggle.isChecked());
            // Clicks less than 1500 ms after the last accepted one are ignored. For example, a
            // second tap 900 ms later does nothing.
            if (System.currentTimeMillis() - this.this_.lastUpdateTime > 1500) {
                this.this_.lastUpdateTime = System.currentTimeMillis();
                // Turning on only shows a confirmation dialog here; its Yes and No buttons decide
                // what request is sent.
                if (this.this_.allCallsToggle.isChecked()) {
                    ProfileActivity profileActivity = this.this_;
                    String title = profileActivity.getString(R.string.call_redirection_sim);
                    AlertDialog.Builder builder = new AlertDialog.Builder(profileActivity);
                    builder.setCancelable(false);
                    builder.setTitle(title);
                    builder.setPositiveButton(R.string.yes_button, new ProfileActivity$14(profileActivity));
                    builder.setNegativeButton(R.string.no_button, new ProfileActivity$15(profileActivity));
                    builder.create().show();
                    return;
                }
                String didNumber = PreferenceStore.getString("KEY_DID_NUMBER", "");
                // Without a stored and activated DID number only the switch request is turned off;
                // otherwise the forwarded DID is unsubscribed.
                if (didNumber.equals("") || !PreferenceStore.getBoolean("KEY_DID_NUMBER_ACTIVATED", false)) {
                    new AllCallsBubbleToneManager(this.this_).sendSwitchRequest(this.this_.username, "OFF");
                    return;
                } else {
                    DidForwardManager didForwardManager = new DidForwardManager(this.this_);
                    String countryForwardingUrl = ProfileManager.countryForwardingUrl;
                    didForwardManager.unsubscribeForwardDid();
                    return;
                }
            }
        } else if (this.val$didNumber.length() == 0) {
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
