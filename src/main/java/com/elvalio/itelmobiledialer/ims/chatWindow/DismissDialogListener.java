/*
 * Closes the dialog supplied at construction when any view it is attached to is clicked; it keeps
 * no other state.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {

    private final Dialog dialog;

    DismissDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
