package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.TypeYourPinLayout;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

/**
 * Change-PIN step: checks the current PIN, then opens a second dialog for the new one.
 * val$pinNotSet and val$savedPin were captured when the parent dialog was built.
 */
public final class HiddenChatPinDialog$13 implements View.OnClickListener {
    final HiddenChatPinDialog val$owner;
    final boolean val$pinNotSet;
    final Dialog val$parentDialog;
    final String val$savedPin;

    public HiddenChatPinDialog$13(HiddenChatPinDialog hiddenChatPinDialog, boolean z, String str, Dialog dialog) {
        this.val$owner = hiddenChatPinDialog;
        this.val$pinNotSet = z;
        this.val$savedPin = str;
        this.val$parentDialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String typedPin = this.val$owner.pinInput;
        // With no PIN set there is nothing to change, so the length check is skipped.
        if (this.val$pinNotSet) {
            ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_not_set_yet));
        } else {
            if (typedPin.length() != 4) {
                ToastUtil.show(AppContextHolder.resources.getString(R.string.hide_pin_must_be_4digit));
            } else if (typedPin.equals(this.val$savedPin)) {
                final Dialog pinDialog = new Dialog(this.val$owner.context);
                // Feature 1 is Window.FEATURE_NO_TITLE, and visibility 0 below is View.VISIBLE.
                pinDialog.requestWindowFeature(1);
                pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                pinDialog.setContentView(R.layout.dialog_input_password);
                TextView msgView = (TextView) pinDialog.findViewById(R.id.tv_hidden_chat_body);
                msgView.setText(R.string.hide_pin_remember_alert);
                TextView pinTitleView = (TextView) pinDialog.findViewById(R.id.dialog_input_password_title);
                pinTitleView.setText(this.val$owner.context.getString(R.string.hidden_chat_change_pin));
                pinTitleView.setVisibility(0);
                Button setPinButton = (Button) pinDialog.findViewById(R.id.set_pin_button);
                // Cleared so the matched old PIN is not submitted as the new one if nothing is
                // typed.
                this.val$owner.pinInput = "";
                ((TypeYourPinLayout) pinDialog.findViewById(R.id.type_your_pin_layout)).setTypeYourPinInterface(new HiddenChatPinDialog$3(this.val$owner));
                setPinButton.setOnClickListener(new HiddenChatPinDialog$4(this.val$owner, pinDialog));
                ((Button) pinDialog.findViewById(R.id.cancel_button)).setOnClickListener(new HiddenChatPinDialog$5(this.val$owner, pinDialog));
                pinDialog.setCancelable(false);
                pinDialog.show();
            } else {
                ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_does_not_match));
            }
        }
        // The parent closes on every path, including after the new-PIN dialog opens.
        this.val$parentDialog.dismiss();
    }
}
