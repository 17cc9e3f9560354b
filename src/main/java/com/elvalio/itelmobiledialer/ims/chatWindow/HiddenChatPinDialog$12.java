/*
 * Pin-typed callback bound to one HiddenChatPinDialog. Each pin the TypeYourPinLayout reports
 * replaces that dialog's pinInput, which its buttons read later.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import com.elvalio.itelmobiledialer.ims.TypeYourPinLayout;

public final class HiddenChatPinDialog$12 implements TypeYourPinLayout.PinTypedListener {
    final HiddenChatPinDialog val$owner;

    public HiddenChatPinDialog$12(HiddenChatPinDialog hiddenChatPinDialog) {
        this.val$owner = hiddenChatPinDialog;
    }

    @Override
    public void onPinTyped(String str) {
        this.val$owner.pinInput = str;
    }
}
