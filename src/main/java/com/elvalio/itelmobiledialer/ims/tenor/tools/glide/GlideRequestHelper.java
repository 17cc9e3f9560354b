/*
 * Finishes the Glide requests that GlideLoader builds. applyMediaSize sets a fixed size when the
 * params carry one. loadIntoTarget adds an optional thumbnail and the placeholder, then loads into
 * the params' ImageView. On failure it retries the same request while the retry count held in the
 * params stays below its maximum.
 */
package com.elvalio.itelmobiledialer.ims.tenor.tools.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.elvalio.itelmobiledialer.ims.tenor.tools.params.GlideTaskParams;

public class GlideRequestHelper
{
    /**
     * Applies the width and height only when the params carry both.
     */
    public static DrawableRequestBuilder<String> applyMediaSize(DrawableRequestBuilder<String> request, GlideTaskParams params)
    {
        // Both sides must be positive: a width of 200 with a height of 0 leaves the request
        // unchanged.
        if (params.getWidth() > 0 && params.getHeight() > 0)
            request.override(params.getWidth(), params.getHeight());

        return request;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ImageView> void loadIntoTarget(DrawableRequestBuilder<String> request, final GlideTaskParams<T> params)
    {
        if (params.isThumbnail())
        {
            request.thumbnail(params.getThumbnailMultiplier());
        }

        request.placeholder(params.getPlaceholder()).into(new GlideDrawableImageViewTarget(params.getTarget())
        {
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable)
            {
                // retry the same request until the retry limit is reached
                if (params.getCurrentRetry() < params.getMaxRetry())
                {
                    // The count lives on the shared params object, so it carries over from one
                    // retry to the next. Each retry reapplies the thumbnail and placeholder and
                    // loads into a new target.
                    params.incrementCurrentRetry();
                    loadIntoTarget(request, params);

                    return;
                }

                super.onLoadFailed(e, errorDrawable);
            }

            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation)
            {
                super.onResourceReady(resource, glideAnimation);
            }
        });
    }
}
