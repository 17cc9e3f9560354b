/*
 * OK handler for the operator code dialog: it stores the typed code in the activity and in the
 * op_code preference with a synchronous commit, then asks the activity to show progress.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

class OpCodeOkListener implements DialogInterface.OnClickListener {
    final DialPadActivity activity;
    final EditText text;

    OpCodeOkListener(DialPadActivity activity, EditText editText) {
        this.activity = activity;
        this.text = editText;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.opCode = this.text.getText().toString();
        this.activity.prefs.edit().putString("op_code", this.activity.opCode).commit();
        this.activity.showProgress();
    }
}
