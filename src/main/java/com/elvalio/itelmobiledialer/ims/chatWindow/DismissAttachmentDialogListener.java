/*
 * Click handler that dismisses one dialog, held in a final field, on any click; the clicked view
 * is not read.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

final class DismissAttachmentDialogListener implements View.OnClickListener {

    private final Dialog dialog;

    DismissAttachmentDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
