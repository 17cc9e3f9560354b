/*
 * Click listener that dismisses the dialog passed to its constructor whenever the view it is
 * attached to is clicked.
 */
package com.elvalio.itelmobiledialer.ims.a;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissClickListener implements View.OnClickListener {
    final DialerIntentSender sender;
    final Dialog dialog;

    public DialogDismissClickListener(DialerIntentSender sender, Dialog dialog) {
        this.sender = sender;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
