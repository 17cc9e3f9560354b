package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A conference member's picture, clipped to a circle like every contact picture.
 */
public class CircularImageView extends RoundedImageView {
    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
