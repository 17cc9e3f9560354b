package com.elvalio.itelmobiledialer.ims.chatWindow.effects;

import android.view.View;

import com.elvalio.itelmobiledialer.ims.chatWindow.interfaces.ActionCallback;
import com.elvalio.itelmobiledialer.ims.chatWindow.viewholder.MessageViewHolder;

/**
 * Burns a message row: the fire shows over the row while its content fades out, then the callback
 * removes the message.
 */
public final class BurnAnimator {

    /** A row already burning is left alone, so a rebind does not start a second burn. */
    public static void start(final MessageViewHolder holder, final ActionCallback callback) {
        if (holder.burnInProgress) {
            return;
        }
        holder.burnInProgress = true;
        holder.fireAnimationHolder.setVisibility(View.VISIBLE);
        holder.contentView.animate().alpha(0f).setDuration(1500).withEndAction(() -> {
            holder.fireAnimationHolder.setVisibility(View.GONE);
            holder.contentView.setAlpha(1f);
            callback.onAction();
        }).start();
    }
}
