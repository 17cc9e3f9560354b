/*
 * Settings screen for the hidden-chat PIN with change and reset actions, both allowed only when a
 * 4-character PIN is saved under pin_code_for_hide_chat in the DialerPref preferences. For a
 * change it builds a full-screen dialog that feeds the PIN typed into a TypeYourPinLayout to the
 * shared HiddenChatPinDialog and then calls that object's onCurrentPinSubmitted. Reset is handed
 * to HiddenChatPinDialog.showResetPinDialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.HiddenChatPinDialog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

public class HiddenChatSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read once in onCreate, so the checks in onClick do not see a PIN saved while this screen
     * stays open until the activity is recreated.
     */
    private String pinCode;
    /**
     * Shared by both actions; the change dialog uses its context and writes the typed input into
     * its pinInput.
     */
    private HiddenChatPinDialog pinDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hiddenchat_settings);
        pinDialog = new HiddenChatPinDialog(this);
        pinCode = getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("pin_code_for_hide_chat", "");

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.ll_change_hidden_chat_pin).setOnClickListener(this);
        findViewById(R.id.ll_reset_hidden_chat_pin).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                onBackPressed();
                break;
            case R.id.ll_change_hidden_chat_pin:
                // A PIN of any length other than 4 counts as not set, so only a toast is shown.
                if (pinCode.isEmpty() || pinCode.length() != 4) {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.hide_pin_not_set_yet));
                } else {
                    // Dialog asking for the current pin before it can be changed
                    Dialog dialog = new Dialog(pinDialog.context, R.style.FullScreenDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // A transparent window background leaves only the inflated layout visible.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_input_password);
                    ((TextView) dialog.findViewById(R.id.tv_hidden_chat_body)).setText(R.string.hide_pin_enter_current);
                    TextView titleView = (TextView) dialog.findViewById(R.id.dialog_input_password_title);
                    titleView.setText(pinDialog.context.getString(R.string.hidden_chat_change_pin));
                    titleView.setVisibility(View.VISIBLE);
                    Button button = (Button) dialog.findViewById(R.id.set_pin_button);
                    button.setText(R.string.pin);
                    // Cleared before the listener is attached, so input left from an earlier
                    // dialog does not carry over.
                    pinDialog.pinInput = "";
                    ((TypeYourPinLayout) dialog.findViewById(R.id.type_your_pin_layout))
                            .setPinTypedListener(pin -> pinDialog.pinInput = pin);
                    // The saved PIN is read again here rather than taken from pinCode, and it is
                    // passed with its emptiness to the submit handler.
                    String savedPin = pinDialog.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("pin_code_for_hide_chat", "");
                    boolean empty = savedPin.isEmpty();
                    button.setOnClickListener(v -> pinDialog.onCurrentPinSubmitted(empty, savedPin, dialog));
                    ((Button) dialog.findViewById(R.id.cancel_button)).setOnClickListener(v -> dialog.dismiss());
                    // Not cancelable, so back cannot close it; it closes through the cancel button
                    // or through whatever onCurrentPinSubmitted does with the dialog passed to it.
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
            case R.id.ll_reset_hidden_chat_pin:
                if (pinCode.isEmpty() || pinCode.length() != 4) {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.hide_pin_not_set_yet));
                } else {
                    // Reached only under the same 4-character check as the change action.
                    pinDialog.showResetPinDialog();
                }
                break;
        }
    }
}
