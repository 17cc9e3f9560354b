/*
 * A colour fill with white centred text, configured by width, boldness and font size through the
 * builder.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the TextDrawable library (not served): a rectangle of one colour with a text
 * centred in it, set up through the builder.
 */
public class TextDrawable extends Drawable {
    private final String text;
    private final int color;
    private final int width;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, String text, int color) {
        this.text = text;
        this.color = color;
        this.width = builder.width;
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(builder.fontSize);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int width = -1;
        private int fontSize = 36;
        private boolean bold;

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public void draw(Canvas canvas) {
        // drawColor fills the canvas's whole clip, unlike the library, which draws its rectangle
        // only within the drawable's bounds.
        canvas.drawColor(color);
        float y = getBounds().centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getBounds().centerX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
