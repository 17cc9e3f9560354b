package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A toast shown mid-screen, over the dialog of the screen that raised it.
 */
public final class CustomToast {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
