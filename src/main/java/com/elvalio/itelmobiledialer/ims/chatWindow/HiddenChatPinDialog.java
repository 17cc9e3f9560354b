/*
 * Builds the hidden-chat PIN dialogs, which hide or unhide a chat, open a hidden chat, change the
 * PIN, or reset it. Each dialog reuses the dialog_input_password layout, clears the shared
 * pinInput field, and registers a listener so the TypeYourPinLayout keeps pinInput equal to the
 * latest digits typed. Each confirm handler then reads that field. The stored PIN lives in the
 * "DialerPref" preferences under "pin_code_for_hide_chat", where an empty string means no PIN is
 * set, and it is read once while a dialog is built. Every confirm handler dismisses its dialog
 * whatever the outcome, so after a short or wrong PIN the user must reopen it.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.TypeYourPinLayout;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;

public final class HiddenChatPinDialog {
    public Context context;
    /**
     * Holds the digits from whichever pin listener was registered last. It starts as "" and is
     * reset to "", so the 4-digit check fails until digits are typed.
     */
    public String pinInput = "";

    public HiddenChatPinDialog(Context context) {
        this.context = context;
    }

    public final void showPinDialog(final String contactId, final String groupId, final int isEncrypted) {
        final Dialog dialog = new Dialog(context);
        // Removes the title bar and makes the window background transparent, so only the layout's
        // own drawing shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_input_password);

        TextView msgTextView = (TextView) dialog.findViewById(R.id.tv_hidden_chat_body);
        msgTextView.setText(R.string.hide_pin_remember_alert);

        final TextView title = (TextView) dialog.findViewById(R.id.dialog_input_password_title);
        title.setText(context.getString(R.string.hidden_chat_enter_pin));
        title.setVisibility(View.VISIBLE);

        // Cleared before the listener is registered, so digits left from a previous dialog cannot
        // be submitted here.
        pinInput = "";
        ((TypeYourPinLayout) dialog.findViewById(R.id.type_your_pin_layout))
                .setPinTypedListener(pin -> HiddenChatPinDialog.this.setPinInput(pin));

        SharedPreferences preferences = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        // The empty default means a missing key reads as "no PIN set", the same as after a reset,
        // which writes "".
        String pinCode = preferences.getString("pin_code_for_hide_chat", "");
        boolean noPinSet = pinCode.isEmpty();

        final Button setPinButton = (Button) dialog.findViewById(R.id.set_pin_button);
        // The label tells the user whether this tap creates the first PIN or checks the existing
        // one.
        if (noPinSet) {
            setPinButton.setText(R.string.set_pin);
        } else {
            setPinButton.setText(R.string.enter_pin);
        }
        // noPinSet and pinCode are captured now, so a PIN stored elsewhere while this dialog is
        // open is not seen by the handler.
        setPinButton.setOnClickListener(v -> onPinSubmitted(contactId, isEncrypted, groupId, noPinSet, pinCode, dialog, v));

        Button exitButton = (Button) dialog.findViewById(R.id.cancel_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Back presses and outside touches do not close it, so only the two buttons end the
        // dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void setPinInput(String pin) {
        this.pinInput = pin;
    }

    private void onPinSubmitted(String contactId, int isEncrypted, String groupId, boolean noPinSet, String pinCode, Dialog dialog, View v) {
        String pin = this.pinInput;
        // hide is the inverse of the current hidden state, so a correct PIN toggles the chat:
        // hidden becomes visible and the reverse. The last argument marks a group lookup whenever
        // groupId is non-empty.
        final boolean hide = !DataHelper.getDefaultInstance().isChatHidden(contactId, isEncrypted, groupId, !TextUtils.isEmpty(groupId));
        // The length check comes first. For example, "123" only shows the 4-digit toast and stores
        // nothing, even when no PIN exists yet.
        if (pin.length() != 4) {
            ToastUtil.show(AppContextHolder.resources.getString(R.string.hide_pin_must_be_4digit));
        } else if (noPinSet) {
            // Pin not set yet. Set it now.
            PreferenceStore.putString("pin_code_for_hide_chat", pin);
            // The first PIN is written both to PreferenceStore and to the database settings. This
            // path always hides (true) instead of toggling.
            DataHelper.getDefaultInstance().saveSetting("pin_code_for_hide_chat", pin);
            // If the Group then hide the group. Else hide the contact.
            if (groupId == null || groupId.isEmpty()) {
                DataHelper.getInstance(context).setChatHidden(contactId, isEncrypted, true);
            } else {
                DataHelper.getInstance(context).setGroupChatHidden(groupId, true);
            }
        } else {
            // For example, with "1234" stored, typing "1243" shows the mismatch toast and leaves
            // the hidden state unchanged.
            if (pin.equals(pinCode)) {
                // Correct PIN. Toggle hide. If the Group then toggle group hide. Else toggle contact hide.
                if (groupId == null || groupId.isEmpty()) {
                    DataHelper.getInstance(context).setChatHidden(contactId, isEncrypted, hide);
                } else {
                    DataHelper.getInstance(context).setGroupChatHidden(groupId, hide);
                }
            } else {
                // Enter pin but the pin does not matched.
                ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_does_not_match));
            }
        }

        // Reached on every branch, including the error toasts.
        dialog.dismiss();
    }

    /**
     * Gate for opening a hidden chat. The chat window for target opens only when a stored PIN
     * exists and matches the typed one.
     */
    public final void showEnterPinDialog(final String target) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_input_password);

        TextView msgTextView = (TextView) dialog.findViewById(R.id.tv_hidden_chat_body);
        msgTextView.setText(R.string.hide_pin_remember_alert);

        final TextView title = (TextView) dialog.findViewById(R.id.dialog_input_password_title);
        title.setText(context.getString(R.string.enter_your_pin));
        title.setVisibility(View.VISIBLE);

        final Button setPinButton = (Button) dialog.findViewById(R.id.set_pin_button);
        setPinButton.setText(context.getString(R.string.enter_pin));

        pinInput = "";
        ((TypeYourPinLayout) dialog.findViewById(R.id.type_your_pin_layout))
                .setPinTypedListener(new TypeYourPinLayout.PinTypedListener() {
                    @Override
                    public void onPinTyped(String pin) {
                        pinInput = pin;
                    }
                });

        SharedPreferences preferences = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        final String pinCode = preferences.getString("pin_code_for_hide_chat", "");
        final boolean noPinSet = pinCode.isEmpty();

        setPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinInput;
                if (pin.length() != 4) {
                    ToastUtil.show(AppContextHolder.resources.getString(R.string.hide_pin_must_be_4digit));
                } else {
                    // Requiring !noPinSet means that with no stored PIN, any four digits count as
                    // a mismatch. target is normalized by NetworkUtil before the launch.
                    if (!noPinSet && pinCode.equals(pin)) {
                        // Correct PIN. Launch the chat window.
                        ChatWindowLauncher.openChatWindow(context, NetworkUtil.normalizeNumber(target), false, false, false);
                    } else {
                        // Incorrect PIN.
                        ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_does_not_match));
                    }
                }
                // Dismissed on success, mismatch and short input alike.
                dialog.dismiss();
            }
        });

        Button exitButton = (Button) dialog.findViewById(R.id.cancel_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Change-PIN step: checks the current PIN, then opens a second dialog for the new one.
     * pinNotSet and savedPin were read when the parent dialog was built.
     */
    public final void onCurrentPinSubmitted(boolean pinNotSet, String savedPin, Dialog parentDialog) {
        String typedPin = pinInput;
        // With no stored PIN there is nothing to change, so the typed digits are ignored.
        if (pinNotSet) {
            ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_not_set_yet));
        } else {
            if (typedPin.length() != 4) {
                ToastUtil.show(AppContextHolder.resources.getString(R.string.hide_pin_must_be_4digit));
            } else if (typedPin.equals(savedPin)) {
                final Dialog pinDialog = new Dialog(context);
                pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                pinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                pinDialog.setContentView(R.layout.dialog_input_password);
                TextView msgView = (TextView) pinDialog.findViewById(R.id.tv_hidden_chat_body);
                msgView.setText(R.string.hide_pin_remember_alert);
                TextView pinTitleView = (TextView) pinDialog.findViewById(R.id.dialog_input_password_title);
                pinTitleView.setText(context.getString(R.string.hidden_chat_change_pin));
                pinTitleView.setVisibility(View.VISIBLE);
                Button setPinButton = (Button) pinDialog.findViewById(R.id.set_pin_button);
                // Clearing here keeps the just-verified current PIN, which is already four digits
                // long, from being saved as the new one if confirm is tapped before typing.
                pinInput = "";
                ((TypeYourPinLayout) pinDialog.findViewById(R.id.type_your_pin_layout)).setPinTypedListener(pin -> pinInput = pin);
                setPinButton.setOnClickListener(v -> onNewPinSubmitted(pinDialog));
                ((Button) pinDialog.findViewById(R.id.cancel_button)).setOnClickListener(v -> pinDialog.dismiss());
                pinDialog.setCancelable(false);
                pinDialog.show();
            } else {
                ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_does_not_match));
            }
        }
        // The parent closes on every path, including after the second dialog opens, so the new-PIN
        // dialog stands alone.
        parentDialog.dismiss();
    }

    /**
     * Stores the new PIN in the DialerPref preferences that the dialogs here read back. apply()
     * updates memory at once and writes to disk in the background.
     */
    private void onNewPinSubmitted(Dialog dialog) {
        String newPin = pinInput;
        if (newPin.length() != 4) {
            ToastUtil.show(AppContextHolder.resources.getString(R.string.hide_pin_must_be_4digit));
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).edit();
            editor.putString("pin_code_for_hide_chat", newPin);
            editor.apply();
            ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_change_success));
        }
        dialog.dismiss();
    }

    /**
     * Reset asks for no PIN. Tapping Reset clears the stored PIN and deletes the hidden chats'
     * messages.
     */
    public final void showResetPinDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The context must be an Activity here because of this cast.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_input_password, null);
        dialog.setContentView(layout);
        // A tap on the root layout itself also dismisses the dialog. setCancelable(false) below
        // only governs back presses and outside touches.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView msgTextView = (TextView) dialog.findViewById(R.id.tv_hidden_chat_body);
        msgTextView.setText(R.string.hide_pin_reset_alert);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_input_password_title);
        title.setText(context.getString(R.string.hidden_chat_reset_pin));
        title.setVisibility(View.VISIBLE);

        final Button setPinButton = (Button) dialog.findViewById(R.id.set_pin_button);
        setPinButton.setText(R.string.reset);

        pinInput = "";
        TypeYourPinLayout pinLayout = (TypeYourPinLayout) dialog.findViewById(R.id.type_your_pin_layout);
        pinLayout.setPinTypedListener(new TypeYourPinLayout.PinTypedListener() {
            @Override
            public void onPinTyped(String pin) {
                pinInput = pin;
            }
        });
        // With the PIN pad hidden, pinInput stays "" for this dialog.
        pinLayout.setVisibility(View.GONE);

        SharedPreferences preferences = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        String pinCode = preferences.getString("pin_code_for_hide_chat", "");
        final boolean noPinSet = pinCode.isEmpty();

        setPinButton.setOnClickListener(v -> resetAllHiddenChats(dialog, v));

        Button exitButton = (Button) dialog.findViewById(R.id.cancel_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void resetAllHiddenChats(Dialog dialog, View view) {
        SharedPreferences preferences = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        // Writing "" makes every dialog here treat the PIN as unset, and this happens before the
        // deletes, whatever their outcome.
        preferences.edit().putString("pin_code_for_hide_chat", "").apply();
        DataHelper dataHelper = DataHelper.getInstance(context);
        Log.v("DataHelper", "deleting all chats which were hiddend");
        try {
            SQLiteDatabase writableDatabase = dataHelper.dbHelper.getWritableDatabase();
            // Message rows are found through hidden_messages, so that table must be emptied last.
            // Deleting it first would leave both subqueries empty, and no messages would be
            // removed.
            writableDatabase.execSQL("DELETE FROM messages WHERE number IN (SELECT number FROM hidden_messages)");
            // Only hidden_messages rows with is_group_chat = 1 select group messages by groupid.
            writableDatabase.execSQL("DELETE FROM group_messages WHERE groupid IN (SELECT groupid FROM hidden_messages WHERE is_group_chat = 1)");
            writableDatabase.execSQL("DELETE FROM hidden_messages");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToastUtil.show(AppContextHolder.resources.getString(R.string.pin_reset_success));
        dialog.dismiss();
    }
}
