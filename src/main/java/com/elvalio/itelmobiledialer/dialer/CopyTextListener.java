/*
 * Copy action of the dial field's long-press popup: it copies the selected span of the field to
 * the system clipboard, shows a toast, then closes the popup. The field length it receives was
 * captured when the popup was built. The cursor index it records in the activity is what
 * PopupDismissListener restores once the popup closes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

class CopyTextListener implements View.OnClickListener {
    final DialPadActivity activity;
    /**
     * Field length when the popup opened; zero means the field was empty, so nothing is copied.
     */
    final int length;
    final EditText editText;
    final Context context;
    final PopupWindow popupWindow;

    CopyTextListener(DialPadActivity activity, int length, EditText editText, Context context, PopupWindow popupWindow) {
        this.activity = activity;
        this.length = length;
        this.editText = editText;
        this.context = context;
        this.popupWindow = popupWindow;
    }

    public final void onClick(View view) {
        if (this.length > 0) {
            int selectionStart = this.editText.getSelectionStart();
            int selectionEnd = this.editText.getSelectionEnd();
            // Recorded before copying so the dismiss listener puts the cursor back at the end of
            // the selection.
            this.activity.cursorPosition = selectionEnd;
            if (selectionEnd != selectionStart) {
                // min and max handle a selection made backwards, where start lies after end; e.g.
                // start 5, end 2 copies characters 2 to 4.
                String selectedText = this.editText.getText().toString().substring(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
                try {
                    // Platforms before Honeycomb only offer the text-based clipboard, while later
                    // ones take a ClipData holding plain text.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ((ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(selectedText);
                    } else {
                        ((android.content.ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", selectedText));
                    }
                    ToastUtil.show(AppContextHolder.context.getString(R.string.text_copied_to_clipboard));
                } catch (Exception e) {
                    // A clipboard failure is only logged, and the toast is skipped because it
                    // follows the copy inside the try.
                    e.printStackTrace();
                }
            }
        } else {
            this.activity.cursorPosition = 0;
        }
        // Runs in every case, including when no text was selected.
        this.popupWindow.dismiss();
    }
}
