/*
 * Holds the date, time and message text views of a plain text chat row, looked up once in the
 * constructor and exposed as public fields for binding code to fill.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;

public final class TextMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView timeText, dateText, messageText;

    public TextMessageViewHolder(View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.tvDate);
        timeText = itemView.findViewById(R.id.tvTime);
        messageText = itemView.findViewById(R.id.tvMessage);
    }
}
