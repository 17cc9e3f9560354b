package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

/**
 * A shared location: AttachmentViewHolder draws the map and opens it in the maps app.
 */
public final class LocationHolder extends AttachmentViewHolder {
    public LocationHolder(View itemView) {
        super(itemView);
    }
}
