/*
 * Click handler for the cancel button of the scheduled-message dialog: it dismisses that dialog,
 * so the timestamp callback is never called.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

final class CancelFutureMessageListener implements View.OnClickListener {

    private final Dialog futureMessageDialog;

    CancelFutureMessageListener(Dialog futureMessageDialog) {

        this.futureMessageDialog = futureMessageDialog;
    }

    @Override
    public void onClick(View v) {
        futureMessageDialog.dismiss();
    }
}
