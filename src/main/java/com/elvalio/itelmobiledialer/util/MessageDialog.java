package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatHistory.ChatHistoryItem;
import com.elvalio.itelmobiledialer.ims.chatWindow.HiddenChatPinDialog;

/**
 * Dialogs of one screen: a message with OK, and the option menus of a chat (chat list) and of a
 * call (call details).
 */
public final class MessageDialog {
    private final Context context;

    public MessageDialog(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void show(String message) {
        showMessage(message);
    }

    /** Native SMS could not be deleted (only the default SMS app may). */
    public void show() {
        showMessage(context.getString(R.string.sms_delete_failed));
    }

    /** A chat of the chat list: copy its last message, delete the chat, or hide it (or show it again) behind the PIN. */
    public void showOptions(ChatHistoryItem item, Activity activity, String name, String lastMessage) {
        String[] options = {activity.getString(android.R.string.copy), activity.getString(R.string.delete_message),
                activity.getString(R.string.hide_chat)};
        new AlertDialog.Builder(activity).setTitle(name).setItems(options, (dialog, which) -> {
            if (which == 0) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(name, lastMessage));
                ToastUtil.show(activity.getString(R.string.text_copied_to_clipboard));
            } else if (which == 2) {
                new HiddenChatPinDialog(activity).showPinDialog(item.number, item.isGroupChat ? item.groupId : "", item.isEncrypted ? 1 : 0);
            } else if (item.isGroupChat) {
                DataHelper.getInstance(activity).deleteGroupMessagesByIds(item.groupId);
            } else {
                DataHelper.getInstance(activity).deleteMessagesByNumbers(item.number, item.isEncrypted ? 1 : 0);
            }
        }).show();
    }

    /** A call of the call details: delete it from the app's log and the phone's, then close the details. */
    public void showDialog(String number, String callLogId, String nativeCallId) {
        String[] options = {context.getString(R.string.delete_message)};
        new AlertDialog.Builder(context).setTitle(number).setItems(options, (dialog, which) -> {
            DataHelper.getInstance(context).deleteLogEntries(callLogId);
            if (!TextUtils.isEmpty(nativeCallId) && !"null".equals(nativeCallId)) {
                try {
                    context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[]{nativeCallId});
                } catch (RuntimeException e) {
                    // without the call log permission only the app's own entry goes
                    ToastUtil.reportException(e);
                }
            }
            if (context instanceof Activity) ((Activity) context).finish();
        }).show();
    }
}
