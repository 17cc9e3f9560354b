package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The single row of a chat with no messages yet.
 */
public final class EmptyMessageHolder extends RecyclerView.ViewHolder {
    public EmptyMessageHolder(View itemView) {
        super(itemView);
    }
}
