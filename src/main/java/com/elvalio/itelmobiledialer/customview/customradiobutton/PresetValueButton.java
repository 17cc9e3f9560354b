package com.elvalio.itelmobiledialer.customview.customradiobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One choice of a PresetRadioGroup; its value is the text it shows.
 */
public class PresetValueButton extends RadioButton {
    public PresetValueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        return getText().toString();
    }
}
