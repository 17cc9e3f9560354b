package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

/**
 * Saves a new four-character PIN to the DialerPref preferences. The dialog closes whether or not
 * the PIN was accepted.
 */
final class HiddenChatPinDialog$4 implements View.OnClickListener {
    final HiddenChatPinDialog val$owner;
    final Dialog val$dialog;

    HiddenChatPinDialog$4(HiddenChatPinDialog hiddenChatPinDialog, Dialog dialog) {
        this.val$owner = hiddenChatPinDialog;
        this.val$dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String newPin = this.val$owner.pinInput;
        if (newPin.length() != 4) {
            ToastUtil.show(AppContextHolder.resources.getString(R.string.hide_pin_must_be_4digit));
        } else {
            SharedPreferences preferences = this.val$owner.context.getSharedPreferences("DialerPref", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pin_code_for_hide_chat", newPin);
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
            ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_change_success));
        }
        this.val$dialog.dismiss();
    }
}
