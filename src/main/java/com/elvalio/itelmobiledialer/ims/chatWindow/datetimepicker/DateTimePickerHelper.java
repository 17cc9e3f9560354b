/*
 * Shows a full-screen dialog where the user picks a date and a 24-hour time and hands the result
 * to a DateTimePickedListener. Two text buttons act as tabs that switch between a date picker and
 * a time picker. showDialog only creates the themed Dialog, and setupDialog inflates the layout,
 * wires every view and shows it. When Done is tapped, toDate turns the two pickers' current values
 * into a Date, and the listener also gets the state of a checkbox. Cancel dismisses the dialog
 * with no callback.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.datetimepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.CustomTimePicker;
import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.DateTimePickedListener;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimePickerHelper {

    public static void showDialog(Activity activity, DateTimePickedListener dateTimePickedListener){
        Dialog dialog = new Dialog(activity, R.style.Theme_Dialog_Fullscreen);
        DateTimePickerHelper.setupDialog(dialog, dateTimePickedListener);
    }

    /**
     * Every view is looked up by id in date_picker_dialog, so each id used below must exist in
     * that layout, or the lookup returns null and the next call on it throws.
     */
    public static void setupDialog(Dialog dialog, DateTimePickedListener dateTimePickedListener){

        dialog.setContentView(R.layout.date_picker_dialog);

        if (dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        CustomTimePicker timePicker = dialog.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(Boolean.TRUE);
        DatePicker datePicker = dialog.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);

        dialog.show();

        // The date tab starts highlighted, with a dark translucent background and white text,
        // while the time tab gets a transparent background and dimmer text. The two tab handlers
        // below swap these same four values.
        TextView date_button = dialog.findViewById(R.id.date_button);
        date_button.setBackgroundColor(AppContextHolder.context.getColor(R.color.black_transparent_60));
        TextView time_button = dialog.findViewById(R.id.time_button);
        time_button.setBackgroundColor(Color.TRANSPARENT);

        CheckBox checkBox = dialog.findViewById(R.id.time_send_checkbox);
        TextView changeCheckBox = dialog.findViewById(R.id.checkbox_prompt);
        // performClick toggles the checkbox exactly as a tap on the box itself would, so the
        // prompt text acts as part of the control.
        changeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.performClick();
            }
        });

        date_button.setTextColor(AppContextHolder.context.getColor(R.color.white));
        time_button.setTextColor(AppContextHolder.context.getColor(R.color.white_transparent_80));

        // GONE rather than INVISIBLE, so the hidden picker takes no space.
        date_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.setVisibility(View.VISIBLE);
                timePicker.setVisibility(View.GONE);
                time_button.setBackgroundColor(Color.TRANSPARENT);
                time_button.setTextColor(AppContextHolder.context.getColor(R.color.white_transparent_80));
                date_button.setBackgroundColor(AppContextHolder.context.getColor(R.color.black_transparent_60));
                date_button.setTextColor(AppContextHolder.context.getColor(R.color.white));
            }
        });

        time_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.setVisibility(View.VISIBLE);
                datePicker.setVisibility(View.GONE);
                time_button.setBackgroundColor(AppContextHolder.context.getColor(R.color.black_transparent_60));
                time_button.setTextColor(AppContextHolder.context.getColor(R.color.white));
                date_button.setBackgroundColor(Color.TRANSPARENT);
                date_button.setTextColor(AppContextHolder.context.getColor(R.color.white_transparent_80));
            }
        });

        Button doneButton = dialog.findViewById(R.id.done_button);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);

        // The dialog is dismissed before the listener is called. The Date passed on is null if
        // toDate fails to parse.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dateTimePickedListener.onDateTimePicked(toDate(
                        datePicker,
                        timePicker),
                        checkBox.isChecked());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }
    /**
     * Builds yyyy-MM-ddTHH:mm:00.050Z from the pickers, zero-padding any field below 10, then
     * parses it back. DatePicker months are zero-based, hence the +1. For month index 2, day 7,
     * hour 9 and minute 5, the text ends -03-07T09:05:00.050Z. Seconds are always 00 and
     * milliseconds always 50.
     */
    public static Date toDate(DatePicker datePicker,TimePicker timePicker){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(datePicker.getYear());
        stringBuilder.append("-");


        int month = datePicker.getMonth()+1;
        if (month < 10){
            stringBuilder.append("0");
            stringBuilder.append(month);
            stringBuilder.append("-");

        }else {
            stringBuilder.append(month);
            stringBuilder.append("-");
        }

        int day = datePicker.getDayOfMonth();
        if (day < 10){
            stringBuilder.append("0");
            stringBuilder.append(day);
            stringBuilder.append("T");

        }else {
            stringBuilder.append(day);
            stringBuilder.append("T");
        }

        int hour = timePicker.getCurrentHour();
        if (hour < 10){
            stringBuilder.append("0");
            stringBuilder.append(hour);
            stringBuilder.append(":");

        }else {
            stringBuilder.append(hour);
            stringBuilder.append(":");
        }

        int minute = timePicker.getCurrentMinute();
        if (minute < 10){
            stringBuilder.append("0");
            stringBuilder.append(minute);
            stringBuilder.append(":00.050Z");

        }else {
            stringBuilder.append(minute);
            stringBuilder.append(":00.050Z");
        }

        // The Z is quoted in the pattern, so it is matched as a literal character and the fields
        // are read in this formatter's default time zone, not as UTC.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        try {
            return simpleDateFormat.parse(stringBuilder.toString());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
