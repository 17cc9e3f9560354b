/*
 * Builds and shows the dialog in which a scheduled message's text, date and time are edited. The
 * mode argument picks which inputs are locked. The pickers are preset from the message's
 * timestamp, and date and time appear as two tabs that the tab listeners swap. Only the done
 * button reaches the callback, through ScheduleMessageDoneListener, which turns the pickers'
 * values into a Date; cancel just dismisses.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.CustomTimePicker;
import com.elvalio.itelmobiledialer.ims.listener.TimestampCallback;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.util.Calendar;

public final class FutureMessageDialog {

    // mode 0 locks the message text, mode 1 locks date and time
    static void showFutureMessageDialog(Context context,
                                        ChatMessage message,
                                        short mode,
                                        TimestampCallback callback) {

        Dialog futureMessageDialog = new Dialog(context);
        futureMessageDialog.setContentView(R.layout.edit_future_message_dialog);
        // Makes the window background transparent, so only the content drawn by the layout is
        // visible.
        futureMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText messageEditText = (EditText) futureMessageDialog.findViewById(R.id.future_message);
        messageEditText.setText(message.content);
        // Any mode but 0 leaves the text editable, so mode 2 locks neither the text nor the
        // pickers.
        messageEditText.setEnabled(!(mode == 0));

        // The pickers start at message.time, read in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(message.time);

        CustomTimePicker timePicker = (CustomTimePicker) futureMessageDialog.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setEnabled(!(mode == 1));

        // From API 23 on, setHour and setMinute are used; older releases only offer setCurrentHour
        // and setCurrentMinute.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        }

        DatePicker datePicker = (DatePicker) futureMessageDialog.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);
        datePicker.setEnabled(!(mode == 1));
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        futureMessageDialog.show();

        // The date tab starts selected, with a dark background and white text, and the time tab
        // unselected, using the same colours the tab listeners apply when switching.
        final TextView dateButton = (TextView) futureMessageDialog.findViewById(R.id.date_button);
        dateButton.setBackgroundColor(AppContextHolder.context.getResources().getColor(R.color.black_transparent_60));
        final TextView timeButton = (TextView) futureMessageDialog.findViewById(R.id.time_button);
        timeButton.setBackgroundColor(Color.TRANSPARENT);
        dateButton.setTextColor(AppContextHolder.context.getResources().getColor(R.color.white));
        timeButton.setTextColor(AppContextHolder.context.getResources().getColor(R.color.white_transparent_80));

        dateButton.setOnClickListener(new ShowDatePickerTabListener(datePicker, timePicker, timeButton, dateButton));

        timeButton.setOnClickListener(new ShowTimePickerTabListener(timePicker, datePicker, timeButton, dateButton));

        Button futureMessageOkButton = (Button) futureMessageDialog.findViewById(R.id.done_button);
        Button cancelButton = (Button) futureMessageDialog.findViewById(R.id.cancel_button);

        // The done listener gets these same pickers and text field, so it reads whatever the user
        // left in them when it builds the timestamp.
        futureMessageOkButton.setOnClickListener(new ScheduleMessageDoneListener(messageEditText, futureMessageDialog, callback, datePicker, timePicker));

        cancelButton.setOnClickListener(new CancelFutureMessageListener(futureMessageDialog));
    }
}
