package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

/**
 * A missed call of unknown type is called back as an audio call.
 */
public final class UnknownMissedCallClickListener implements View.OnClickListener {
    final MissedCallHolder holder;

    public UnknownMissedCallClickListener(MissedCallHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        MissedCallHolder.callBack("startcall");
    }
}
