package com.bhargavms.dotloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the DotLoader library (not served): a row of dots, one of them lit in turn while
 * something loads.
 */
public class DotLoader extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int numberOfDots = 3;
    private int lit;

    public DotLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts again from the first dot. */
    public void resetColors() {
        lit = 0;
        invalidate();
    }

    public void setNumberOfDots(int numberOfDots) {
        this.numberOfDots = numberOfDots;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) (numberOfDots + 1);
        float radius = Math.min(step, getHeight()) / 4;
        for (int i = 0; i < numberOfDots; i++) {
            paint.setColor(i == lit ? 0xff2196f3 : 0xffbbdefb);
            canvas.drawCircle(step * (i + 1), getHeight() / 2f, radius, paint);
        }
        if (getVisibility() == VISIBLE) {
            lit = (lit + 1) % numberOfDots;
            postInvalidateDelayed(300);
        }
    }
}
