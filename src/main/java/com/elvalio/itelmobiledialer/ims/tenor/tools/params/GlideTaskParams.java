package com.elvalio.itelmobiledialer.ims.tenor.tools.params;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One image load for GlideLoader: where to, from where, at what size, and how often a failed load
 * is tried again.
 */
public class GlideTaskParams<T extends ImageView> {
    private static final int MAX_RETRY = 2;
    private final T target;
    private final String path;
    private int width = -1;
    private int height = -1;
    private int placeholderColor;
    private int currentRetry;
    /** A thumbnail of this size (0 to 1) loads first; 0 loads none. */
    private float thumbnailMultiplier;

    public GlideTaskParams(T target, String path) {
        this.target = target;
        this.path = path;
    }

    public T getTarget() {
        return target;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The colour shown until the image is there. */
    public void setPlaceholder(int color) {
        placeholderColor = color;
    }

    public Drawable getPlaceholder() {
        return new ColorDrawable(placeholderColor);
    }

    public boolean isThumbnail() {
        return thumbnailMultiplier > 0;
    }

    public float getThumbnailMultiplier() {
        return thumbnailMultiplier;
    }

    public int getCurrentRetry() {
        return currentRetry;
    }

    public int getMaxRetry() {
        return MAX_RETRY;
    }

    public void incrementCurrentRetry() {
        currentRetry++;
    }
}
