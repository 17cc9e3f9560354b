/*
 * Select-all action of the dial field's popup: with text present it selects everything and leaves
 * the popup open so copy can follow. On an empty field it resets the saved cursor to 0 and closes
 * the popup.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

class SelectAllListener implements View.OnClickListener {
    final DialPadActivity activity;
    final int length;
    final EditText editText;
    final PopupWindow popupWindow;

    SelectAllListener(DialPadActivity activity, int length, EditText editText, PopupWindow popupWindow) {
        this.activity = activity;
        this.length = length;
        this.editText = editText;
        this.popupWindow = popupWindow;
    }

    public final void onClick(View view) {
        if (this.length > 0) {
            this.editText.selectAll();
            return;
        }
        this.activity.cursorPosition = 0;
        this.popupWindow.dismiss();
    }
}
