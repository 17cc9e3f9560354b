/*
 * Handles the confirm button of the invite dialog. It sends one invite SMS for each selected
 * contact, then dismisses the dialog and finishes the picker activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.view.View;

import java.util.Map;

final class ConfirmSendClickListener implements View.OnClickListener {
    final InviteSMSContactPickerActivity activity;
    final Dialog dialog;

    ConfirmSendClickListener(InviteSMSContactPickerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final  void onClick(View view) {
        // With no selected contacts nothing is sent, but the dialog still closes and the activity
        // still finishes.
        if (activity.selectedContacts.size() > 0) {
            for(Map.Entry<String, InviteSMSContactPickerActivity.ContactAdapter.Contact> entry: activity.selectedContacts.entrySet()) {
                InviteSMSContactPickerActivity.ContactAdapter.Contact contact = entry.getValue();

                // Each number goes out in its own one-element array, so sendInviteSms runs once
                // per contact.
                String cdata[] = new String[1];
                String number = contact.number;
                cdata[0] = number;
                activity.sendInviteSms(cdata);
            }
        }
        dialog.dismiss();
        activity.finish();
    }
}
