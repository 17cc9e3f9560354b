/*
 * Switches the scheduled-message dialog to its time tab, the counterpart of the date tab listener.
 * It shows the time picker, removes the date picker from the layout, and restyles both labels so
 * the time tab appears selected.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.CustomTimePicker;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

final class ShowTimePickerTabListener implements View.OnClickListener {

    private final TextView dateButton, timeButton;
    private final CustomTimePicker timePicker;
    private final DatePicker datePicker;

    /**
     * Only the picker order differs from the date listener's constructor. Both constructors take
     * timeButton before dateButton, and swapping those two would still compile but invert the
     * styling.
     */
    ShowTimePickerTabListener(CustomTimePicker timePicker, DatePicker datePicker, TextView timeButton, TextView dateButton) {

        this.timePicker = timePicker;
        this.datePicker = datePicker;
        this.timeButton = timeButton;
        this.dateButton = dateButton;
    }

    @Override
    public void onClick(View v) {
        timePicker.setVisibility(View.VISIBLE);
        datePicker.setVisibility(View.GONE);

        timeButton.setBackgroundColor(AppContextHolder.context.getResources().getColor(R.color.black_transparent_60));
        timeButton.setTextColor(AppContextHolder.context.getResources().getColor(R.color.white));
        dateButton.setBackgroundColor(Color.TRANSPARENT);
        dateButton.setTextColor(AppContextHolder.context.getResources().getColor(R.color.white_transparent_80));
    }
}
