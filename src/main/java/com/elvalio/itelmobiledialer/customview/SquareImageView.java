package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A gallery tile as high as the column is wide.
 */
public class SquareImageView extends ImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
