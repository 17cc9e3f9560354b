/*
 * Dismisses the held dialog on click without running any menu action, unlike the item handler,
 * which acts first and then dismisses.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

final class DismissOverflowMenuListener implements View.OnClickListener {

    private final Dialog dialog;

    DismissOverflowMenuListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
