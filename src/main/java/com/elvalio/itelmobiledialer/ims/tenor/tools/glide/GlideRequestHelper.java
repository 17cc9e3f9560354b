package com.elvalio.itelmobiledialer.ims.tenor.tools.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.e_2;
import com.bumptech.glide.load.resource.a.b;
import com.bumptech.glide.request.a.e;
import com.bumptech.glide.request.b.d;
import com.elvalio.itelmobiledialer.ims.tenor.tools.model.Media;
import com.elvalio.itelmobiledialer.ims.tenor.tools.params.GlideTaskParams;

public class GlideRequestHelper
{
    /**
     * Applies the media width and height only when the params carry media. Image reports -1 for
     * both when its dims array is missing or not two long.
     */
    public static e_2 applyMediaSize(e_2 request, GlideTaskParams params)
    {
        Media media = params.getMedia();

        if (media != null)
            request.a(media.getWidth(), media.getHeight());

        return request;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ImageView> void loadIntoTarget(e_2 request, final GlideTaskParams<T> params)
    {
        // The thumbnail multiplier is applied only when the params mark this load as a thumbnail.
        if (params.isThumbnail())
        {
            request.a(params.getThumbnailMultiplier());
        }

        request.a(params.getPlaceholder()).a(new d(params.getTarget())
        {
            @Override
            public void a(Exception e, Drawable errorDrawable)
            {
                // retry the same request until the retry limit is reached
                if (params.getCurrentRetry() < params.getMaxRetry())
                {
                    // Incrementing before the reload is what bounds the recursion, since each
                    // failure re-enters this method.
                    params.incrementCurrentRetry();
                    loadIntoTarget(request, params);

                    // Returns so the superclass error handling runs only after the last retry
                    // fails.
                    return;
                }

                super.a(e, errorDrawable);

                params.getListener();
                params.getTarget();
            }

            @Override
            public void a(b resource, e<? super b> glideAnimation)
            {
                super.a(resource, glideAnimation);

                params.getListener();
                params.getTarget();
            }
        });
    }
}
