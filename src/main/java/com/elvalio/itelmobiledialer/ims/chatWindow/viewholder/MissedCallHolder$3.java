package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

/**
 * A missed video call is called back as a video call.
 */
public final class MissedCallHolder$3 implements View.OnClickListener {
    final MissedCallHolder holder;

    public MissedCallHolder$3(MissedCallHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        MissedCallHolder.callBack("startvideocall");
    }
}
