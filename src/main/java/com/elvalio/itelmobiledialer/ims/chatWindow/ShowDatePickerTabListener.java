/*
 * Switches the scheduled-message dialog to its date tab. The date picker becomes visible, the time
 * picker is removed from the layout, and the two tab labels swap styles so the date tab looks
 * selected.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow;

import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.customview.CustomTimePicker;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

final class ShowDatePickerTabListener implements View.OnClickListener {

    private final TextView dateButton, timeButton;
    private final CustomTimePicker timePicker;
    private final DatePicker datePicker;

    ShowDatePickerTabListener(DatePicker datePicker, CustomTimePicker timePicker, TextView timeButton, TextView dateButton) {

        this.datePicker = datePicker;
        this.timePicker = timePicker;
        this.timeButton = timeButton;
        this.dateButton = dateButton;
    }

    @Override
    public void onClick(View v) {
        datePicker.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden picker takes no space and the date picker
        // fills the area.
        timePicker.setVisibility(View.GONE);

        // These colours mirror the initial styling in FutureMessageDialog, where the date tab also
        // starts selected.
        timeButton.setBackgroundColor(Color.TRANSPARENT);
        timeButton.setTextColor(AppContextHolder.context.getResources().getColor(R.color.white_transparent_80));
        dateButton.setBackgroundColor(AppContextHolder.context.getResources().getColor(R.color.black_transparent_60));
        dateButton.setTextColor(AppContextHolder.context.getResources().getColor(R.color.white));
    }
}
