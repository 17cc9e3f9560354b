/*
 * Closes the given dialog on click and leaves the picker activity running, unlike the confirm
 * listener, which also finishes it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final InviteSMSContactPickerActivity activity;
    final Dialog dialog;

    DismissClickListener(InviteSMSContactPickerActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
