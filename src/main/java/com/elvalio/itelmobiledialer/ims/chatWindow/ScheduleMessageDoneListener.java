/*
 * Done handler for the scheduled-message dialog. It rejects text longer than 10000 characters with
 * a toast and leaves the dialog open. Otherwise it dismisses the dialog and passes the callback
 * the Date built from the two pickers plus the trimmed text. The callback is the one supplied by
 * whichever listener opened the dialog.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.CustomTimePicker;
import com.elvalio.itelmobiledialer.ims.listener.TimestampCallback;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ToastUtil;

final class ScheduleMessageDoneListener implements View.OnClickListener {

    private final Dialog futureMessageDialog;
    private final EditText messageEditText;
    private final TimestampCallback callback;
    private final DatePicker datePicker;
    private final CustomTimePicker timePicker;

    ScheduleMessageDoneListener(EditText messageEditText,
                                Dialog futureMessageDialog,
                                TimestampCallback callback,
                                DatePicker datePicker,
                                CustomTimePicker timePicker
    ) {

        this.messageEditText = messageEditText;
        this.futureMessageDialog = futureMessageDialog;
        this.callback = callback;
        this.datePicker = datePicker;
        this.timePicker = timePicker;
    }

    @Override
    public void onClick(View v) {
        // The limit is checked on the untrimmed text, so 10001 characters that include trailing
        // spaces are rejected even if trimming would bring them under the limit.
        if (messageEditText.getText().length() > 10000) {
            ToastUtil.show(AppContextHolder.context.getString(R.string.text_length_is_too_big));

            return;
        }

        futureMessageDialog.dismiss();

        callback.onTimestamp(DateFormatter.toDate(datePicker, timePicker), messageEditText.getText().toString().trim());
    }
}
