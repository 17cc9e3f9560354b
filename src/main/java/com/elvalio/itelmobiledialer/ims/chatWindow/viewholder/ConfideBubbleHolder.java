package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

/**
 * A confide message: its content stays hidden in the list, and a tap on the row opens it once.
 */
public final class ConfideBubbleHolder extends MessageViewHolder {
    public ConfideBubbleHolder(View itemView) {
        super(itemView);
    }
}
