package com.elvalio.itelmobiledialer.customview.customradiobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * A group of PresetValueButtons of which one is checked; the listener learns which button and
 * whether the user pressed it.
 */
public class PresetRadioGroup extends RadioGroup {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View group, View checked, boolean fromUser, int checkedId);
    }

    public PresetRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View checked = findViewById(checkedId);
                // clearCheck reports no button, which has no value to show.
                if (checked != null) {
                    listener.onCheckedChanged(group, checked, checked.isPressed(), checkedId);
                }
            }
        });
    }
}
