/*
 * Click handler that dismisses the dialog passed to its constructor on any click, ignoring which
 * view was pressed.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

public final class CloseDialogListener implements View.OnClickListener {

    private final Dialog dialog;

    public CloseDialogListener(Dialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
