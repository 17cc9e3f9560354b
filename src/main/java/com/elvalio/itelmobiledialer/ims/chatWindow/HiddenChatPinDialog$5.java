/*
 * Package-private click listener that holds a HiddenChatPinDialog and a Dialog. Any click
 * dismisses that Dialog and changes no PIN state.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

final class HiddenChatPinDialog$5 implements View.OnClickListener {
    final HiddenChatPinDialog val$owner;
    final Dialog val$dialog;

    HiddenChatPinDialog$5(HiddenChatPinDialog hiddenChatPinDialog, Dialog dialog) {
        this.val$owner = hiddenChatPinDialog;
        this.val$dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.val$dialog.dismiss();
    }
}
