/*
 * Handles the positive button of the call-forwarding dialog. It closes the dialog, then uses the
 * all-calls toggle to choose the action. If the toggle is checked, it subscribes through
 * ApiClient. If not, it unsubscribes through DidForwardManager and dismisses the activity's alert
 * dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.api.ApiClient;
import com.elvalio.itelmobiledialer.bubbletone.DidForwardManager;
import com.elvalio.itelmobiledialer.bubbletone.DidForwardManager$1;
import com.elvalio.itelmobiledialer.network.ProfileManager;

import java.util.HashMap;

/* compiled from: ProfileActivity */
final class ProfileActivity$14 implements DialogInterface.OnClickListener {
    /* synthetic */ final ProfileActivity this_;

    ProfileActivity$14(ProfileActivity this$0) {
        this.this_ = this$0;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A checked toggle means subscribe. An unchecked toggle means unsubscribe.
        if (this.this_.allCallsToggle.isChecked()) {
            DidForwardManager didForwardManager = new DidForwardManager(this.this_);
            String countryForwardingUrl = ProfileManager.countryForwardingUrl;
            // The manager's listener hears that the request has started before the request is
            // sent.
            didForwardManager.listener.onRequestStart();
            HashMap<String, String> params = new HashMap<>();
            params.put("requestType", "subscribeForwardDID");
            // The reply goes to a DidForwardManager$1 built around this manager.
            ApiClient.getInstance().sendRequest(params, new DidForwardManager$1(didForwardManager));
            // The early return means dismissAlertDialog below runs only on the unsubscribe path.
            return;
        }
        DidForwardManager didForwardManager = new DidForwardManager(this.this_);
        String countryForwardingUrl = ProfileManager.countryForwardingUrl;
        didForwardManager.unsubscribeForwardDid();
        this.this_.dismissAlertDialog();
    }
}
