package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TimePicker;

/**
 * The time picker of the schedule dialogs, which sit in a scroll view: a drag on the wheels turns
 * them instead of scrolling the dialog.
 */
public class CustomTimePicker extends TimePicker {
    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }
}
