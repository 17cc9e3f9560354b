package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The notice above the messages of an encrypted chat.
 */
public final class EndToEndBubbleHolder extends RecyclerView.ViewHolder {
    public EndToEndBubbleHolder(View itemView) {
        super(itemView);
    }
}
