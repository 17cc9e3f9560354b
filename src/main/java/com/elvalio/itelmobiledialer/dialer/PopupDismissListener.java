/*
 * Runs whenever the dial field's popup closes and moves the field's cursor to the index the
 * popup's listeners left in the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.EditText;
import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {
    final DialPadActivity activity;
    final EditText editText;

    PopupDismissListener(DialPadActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    public final void onDismiss() {
        this.editText.setSelection(this.activity.cursorPosition);
    }
}
