/*
 * Closes the input dialog when its cancel button is pressed.
 */
package com.elvalio.itelmobiledialer.dialer.ussd;

import android.content.DialogInterface;

final class InputCancelListener implements DialogInterface.OnClickListener {
    final AdvancedUSSDMenuActivity.DivAdapter.InputHolder owner;

    InputCancelListener(AdvancedUSSDMenuActivity.DivAdapter.InputHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // cancel() also fires the dialog's cancel listener, if one is set.
        dialog.cancel();
    }
}
