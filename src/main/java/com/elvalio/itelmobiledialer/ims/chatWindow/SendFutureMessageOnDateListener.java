/*
 * Opens the scheduled-message dialog in mode 2, then closes its own menu dialog. Mode 2 matches
 * neither lock check, so the text, date and time all stay editable. The callback refuses empty
 * text with a toast. Otherwise it hands the text, the Date and the original message to
 * ChatController.scheduleMessage.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.ims.listener.TimestampCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.Date;

public final class SendFutureMessageOnDateListener implements View.OnClickListener {

    private final ChatMessage message;
    private final Activity activity;
    private final Dialog dialog;

    public SendFutureMessageOnDateListener(Activity activity,
                                    ChatMessage message,
                                    Dialog dialog) {
        this.activity = activity;
        this.message = message;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {

        TimestampCallback callback = new TimestampCallback() {
            @Override
            public void onTimestamp(Date date, String futureMessage) {
                // The done listener trims before calling back, so text made only of spaces arrives
                // empty and is rejected here.
                if (TextUtils.isEmpty(futureMessage)) {
                    ToastUtil.show(AppContextHolder.context.getString(R.string.cannotSendEmptyMessage));

                    return;
                }

                ChatController.getInstance().scheduleMessage(futureMessage, date, message);
            }
        };

        FutureMessageDialog.showFutureMessageDialog(activity, message, (short) 2, callback);

        dialog.dismiss();
    }
}
