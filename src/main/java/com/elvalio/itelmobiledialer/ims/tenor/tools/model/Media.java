/*
 * Extends Image with a preview URL, which is returned as an empty string when unset, and a
 * duration that defaults to 0.
 */
package com.elvalio.itelmobiledialer.ims.tenor.tools.model;

import android.text.TextUtils;

public class Media extends Image
{
    private static final long serialVersionUID = -8616498739266612929L;

    private String preview;

    private double duration;

    public String getPreviewUrl()
    {
        return TextUtils.isEmpty(preview) ? "" : preview;
    }

    public double getDuration()
    {
        return duration;
    }
}
