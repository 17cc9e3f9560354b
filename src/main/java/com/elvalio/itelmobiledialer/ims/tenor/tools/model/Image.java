/*
 * Holds one image entry read through Gson: a URL and a two-element dims array, from which it
 * derives width, height and a bounded aspect ratio.
 */
package com.elvalio.itelmobiledialer.ims.tenor.tools.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable
{
    private static final long serialVersionUID = -8616498739266612929L;

    private String url;

    @java.lang.SuppressWarnings("unused")
    @SerializedName("dims")
    private int[] dimensions;

    public String getUrl()
    {
        return TextUtils.isEmpty(url) ? "" : url;
    }

    public int getWidth()
    {
        return dimensions != null && dimensions.length == 2 ? dimensions[0] : -1;
    }

    public int getHeight()
    {
        return dimensions != null && dimensions.length == 2 ? dimensions[1] : -1;
    }

    public float getAspectRatio()
    {
        // Missing dims give -1/-1 = 1.0, which is kept. A zero width gives 0, and a zero height
        // gives infinity or NaN; each of these falls outside 0.01 to 5.01 and returns the 1.778
        // fallback.
        float aspectRatio = (float) getWidth() / (float) getHeight();

        if ((aspectRatio >= 0.01f) && (aspectRatio <= 5.01f))
            return aspectRatio;
        else
            return 1.778f;
    }
}
