/*
 * Validates an edit of an existing chat message from an edit dialog and sends it. Empty text, or
 * text over 10000 characters, shows a toast and keeps the dialog open. Otherwise the dialog is
 * dismissed and the edit goes through ChatController, as a future-message edit or a normal one.
 * The controller's isGroupChat flag picks the group or one-to-one command name.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

public final class SaveEditedMessageListener implements View.OnClickListener {

    private final EditText text;
    private final Dialog dialog;
    private final ChatMessage message;

    public SaveEditedMessageListener(EditText text, Dialog dialog, ChatMessage message) {

        this.text = text;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public void onClick(View view) {

        // Checked before dismissing, so the user can correct the text in place.
        if (TextUtils.isEmpty(text.getText().toString())) {
            ToastUtil.show(AppContextHolder.context.getString(R.string.cannotSendEmptyMessage));

            return;
        }

        if (text.getText().length() > 10000) {
            ToastUtil.show(AppContextHolder.context.getString(R.string.text_length_is_too_big));

            return;
        }

        dialog.dismiss();
        ChatController chatController = ChatController.getInstance();
        String editedText = text.getText().toString();

        if (editedText.length() > 10000) {
            ToastUtil.show(AppContextHolder.context.getString(R.string.text_length_is_too_big));

            return;
        }

        // Scheduled messages take the future-message path and return early, so they never reach
        // the plain edit below; both paths use editgroupmessage or editmessage as the command.
        if (message.isFutureMessage) {
            if (chatController.isGroupChat)
                chatController.sendEditedFutureMessage("editgroupmessage", editedText, message);
            else
                chatController.sendEditedFutureMessage("editmessage", editedText, message);
            return;
        }

        if (chatController.isGroupChat)
            chatController.sendEditedMessage("editgroupmessage", editedText, message);
        else
            chatController.sendEditedMessage("editmessage", editedText, message);
    }
}
