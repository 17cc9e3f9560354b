/*
 * Cancel handler for the operator code dialog: backing out without entering a code closes the dial
 * pad activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class OpCodeCancelListener implements DialogInterface.OnCancelListener {
    final DialPadActivity activity;

    OpCodeCancelListener(DialPadActivity activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
