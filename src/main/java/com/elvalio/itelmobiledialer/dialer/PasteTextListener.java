/*
 * Paste action of the dial field's popup: it reads the first clipboard item, keeps only dialable
 * characters, and writes them over the selection or the whole text, using the field length
 * captured when the popup opened. The resulting cursor index goes to the activity, and
 * PopupDismissListener applies it when the popup is dismissed at the end.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

class PasteTextListener implements View.OnClickListener {
    final DialPadActivity activity;
    final int length;
    final EditText editText;
    final Context context;
    final PopupWindow popupWindow;

    PasteTextListener(DialPadActivity activity, Context context, PopupWindow popupWindow, EditText editText, int length) {
        this.activity = activity;
        this.context = context;
        this.popupWindow = popupWindow;
        this.editText = editText;
        this.length = length;
    }

    public final void onClick(View view) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                this.activity.clipboardText = ((ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
            } else {
                ClipData primaryClip = ((android.content.ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                // An empty clipboard just closes the popup.
                if (primaryClip == null) {
                    this.popupWindow.dismiss();
                    return;
                }
                ClipData.Item item = primaryClip.getItemAt(0);
                // An item without text makes toString throw; the catch below then closes the popup
                // without changing the field.
                this.activity.clipboardText = item.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.popupWindow.dismiss();
            return;
        }
        // Keep only dialable characters
        this.activity.clipboardText = this.activity.clipboardText.replaceAll("[^0-9*#+]", "");
        int selectionStart = this.editText.getSelectionStart();
        int selectionEnd = this.editText.getSelectionEnd();
        // A selection spanning the snapshot length replaces everything; otherwise the clip is
        // spliced in. E.g. "12345" with 1 to 3 selected and clip "9" gives "1945".
        if (selectionEnd - selectionStart == this.length) {
            this.editText.setText(this.activity.clipboardText);
        } else {
            CharSequence current = this.editText.getText().subSequence(0, this.length);
            this.editText.setText("" + current.subSequence(0, selectionStart) + this.activity.clipboardText + current.subSequence(selectionEnd, this.length));
        }
        // The cursor goes just after the pasted text: 1 + 1 = 2 in that example.
        this.activity.cursorPosition = this.activity.clipboardText.length() + selectionStart;
        this.popupWindow.dismiss();
    }
}
