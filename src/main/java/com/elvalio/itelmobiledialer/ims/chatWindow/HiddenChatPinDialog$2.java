/*
 * Click listener that holds a HiddenChatPinDialog and one of its Dialogs. A click on the view it
 * is attached to only dismisses that Dialog and leaves pinInput untouched.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;

public final class HiddenChatPinDialog$2 implements View.OnClickListener {
    final HiddenChatPinDialog val$owner;
    final Dialog val$dialog;

    public HiddenChatPinDialog$2(HiddenChatPinDialog hiddenChatPinDialog, Dialog dialog) {
        this.val$owner = hiddenChatPinDialog;
        this.val$dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        this.val$dialog.dismiss();
    }
}
