/*
 * Package-private pin-typed callback. Every pin reported for its HiddenChatPinDialog overwrites
 * that dialog's pinInput, which the confirm handlers read.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import com.elvalio.itelmobiledialer.ims.TypeYourPinLayout;

final class HiddenChatPinDialog$3 implements TypeYourPinLayout.PinTypedListener {
    final HiddenChatPinDialog val$owner;

    HiddenChatPinDialog$3(HiddenChatPinDialog hiddenChatPinDialog) {
        this.val$owner = hiddenChatPinDialog;
    }

    @Override
    public void onPinTyped(String pin) {
        this.val$owner.pinInput = pin;
    }
}
