/*
 * Click handler that closes the dialog given at construction, whatever view was clicked; it keeps
 * no other state.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

public final class CancelDialogListener implements View.OnClickListener {

    private final Dialog dialog;

    public CancelDialogListener(Dialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
