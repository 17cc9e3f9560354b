/*
 * Opens the scheduled-message dialog in mode 0, where the text is locked and only the date and
 * time can change, then closes the menu dialog it was launched from. The callback schedules the
 * returned text at the chosen Date through ChatController.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.elvalio.itelmobiledialer.ims.listener.TimestampCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.controller.ChatController;

import java.util.Date;

public final class SendFutureMessageAtTimeListener implements View.OnClickListener {

    private final Activity activity;
    private final ChatMessage message;
    private final Dialog dialog;

    public SendFutureMessageAtTimeListener(Activity activity,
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
                // Receives the trimmed text from the locked field and the pickers' Date, along
                // with the message the dialog was opened for.
                ChatController.getInstance().scheduleMessage(futureMessage, date, message);
            }
        };

        FutureMessageDialog.showFutureMessageDialog(activity, message, (short) 0, callback);

        dialog.dismiss();
    }
}
