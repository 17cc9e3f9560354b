/*
 * Holds the views of a missed call row. callBack lets the click listeners of this package place
 * the return call by broadcasting to the dialer.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.braodcast.LocalBroadcaster;
import com.elvalio.itelmobiledialer.ims.chatWindow.helper.SmsGroupState;

/**
 * A missed call entry; ChatAdapter fills it and a tap calls back.
 */
public final class MissedCallHolder extends RecyclerView.ViewHolder {
    public View container;
    public TextView dateView;
    public TextView timeView;
    public TextView missedCallText;

    public MissedCallHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.row);
        dateView = itemView.findViewById(R.id.tvDate);
        timeView = itemView.findViewById(R.id.tvTime);
        missedCallText = itemView.findViewById(R.id.tvMessage);
    }

    /** Calls the open chat's contact back through the dialer service. */
    static void callBack(String command) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The command is the extra's key, "startcall" or "startvideocall" as passed by the
        // listeners. The value is the open chat's number, not one read from this row.
        intent.putExtra(command, SmsGroupState.currentNumber);
        LocalBroadcaster.send(intent);
    }
}
