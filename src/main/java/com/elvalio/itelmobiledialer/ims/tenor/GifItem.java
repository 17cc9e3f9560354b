package com.elvalio.itelmobiledialer.ims.tenor;

/**
 * One GIF of a search result; an item without a url stands for a result still loading.
 */
public final class GifItem {
    public String url;
    public int width;
    public int height;
}
