package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.app.Activity;
import android.view.View;

/**
 * An image or video with its preview; AttachmentViewHolder draws it and opens it.
 */
public final class ImageVideoHolder extends AttachmentViewHolder {
    public ImageVideoHolder(View itemView, Activity activity) {
        super(itemView, activity);
    }
}
