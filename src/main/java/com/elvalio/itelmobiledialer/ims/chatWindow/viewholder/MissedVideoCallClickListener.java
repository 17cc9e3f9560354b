package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

/**
 * A missed video call is called back as a video call.
 */
public final class MissedVideoCallClickListener implements View.OnClickListener {
    final MissedCallHolder holder;

    public MissedVideoCallClickListener(MissedCallHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        MissedCallHolder.callBack("startvideocall");
    }
}
