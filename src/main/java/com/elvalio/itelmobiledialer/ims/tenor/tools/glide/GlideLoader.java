/*
 * Starts a Glide image load for the path in a GlideTaskParams. The context is wrapped in a weak
 * reference and checked before use. The request gets cross-fade and full disk caching, is sized by
 * applyMediaSize, and is sent to the params' view by loadIntoTarget from GlideRequestHelper.
 */
package com.elvalio.itelmobiledialer.ims.tenor.tools.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.ims.tenor.tools.params.GlideTaskParams;
import com.elvalio.itelmobiledialer.ims.tenor.tools.reference.ReferenceUtils;

import java.lang.ref.WeakReference;

public abstract class GlideLoader extends GlideRequestHelper
{
    public static <CTX extends Context, T extends ImageView> void load(CTX context, GlideTaskParams<T> params)
    {
        loadWithReference(new WeakReference<>(context), params);
    }

    private static <CTX extends Context, T extends ImageView> void loadWithReference(WeakReference<CTX> contextReference, GlideTaskParams<T> params)
    {
        final CTX context;
        // Returns without loading anything when the context has already been collected.
        if (!ReferenceUtils.isAlive(contextReference)) return;

        context = contextReference.get();

        DrawableRequestBuilder<String> request = Glide.with(context).load(params.getPath()).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL);
        loadIntoTarget(applyMediaSize(request, params), params);
    }
}
