package com.elvalio.itelmobiledialer.ims.chatWindow.helper.media;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.ims.chatWindow.cache.StickerLibrary;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.MessageTextHelper;

/**
 * Draws a sticker message: a downloaded sticker by its link, a bundled one by its name.
 */
public final class StickerLoader {

    public static void loadSticker(String content, ImageView imageView) {
        Glide.with(imageView.getContext())
                .load(MessageTextHelper.getStickerUrl(content))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    public static void loadStaticSticker(String content, ImageView imageView) {
        imageView.setImageResource(StickerLibrary.getStickerResourceId(MessageTextHelper.extractStickerName(content)));
    }

    /** "call_reject_sticker:{{b19}}": the drawable the call was rejected with, by its name. */
    public static void loadCallRejectSticker(String content, ImageView imageView) {
        String name = content.substring(content.indexOf("{{") + 2).replace("}}", "");
        imageView.setImageResource(imageView.getResources().getIdentifier(name, "drawable", imageView.getContext().getPackageName()));
    }
}
