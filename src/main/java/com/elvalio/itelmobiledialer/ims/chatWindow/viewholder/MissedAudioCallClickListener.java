package com.elvalio.itelmobiledialer.ims.chatWindow.viewholder;

import android.view.View;

/**
 * A missed audio call is called back as an audio call.
 */
public final class MissedAudioCallClickListener implements View.OnClickListener {
    final MissedCallHolder holder;

    public MissedAudioCallClickListener(MissedCallHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        MissedCallHolder.callBack("startcall");
    }
}
