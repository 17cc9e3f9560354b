/*
 * Handles the send button of the contact picker. It opens the invite confirmation dialog when at
 * least one contact is selected and otherwise shows a toast asking for a selection.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

final class SendClickListener implements View.OnClickListener {
    final InviteSMSContactPickerActivity activity;

    SendClickListener(InviteSMSContactPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final  void onClick(View view) {
        if (activity.selectedContacts.size() > 0) {
            activity.showInviteConfirmationDialog();
        } else {
            ToastUtil.showToast(AppContextHolder.context.getString(R.string.please_select_at_least_one_contact));
        }
    }

}
