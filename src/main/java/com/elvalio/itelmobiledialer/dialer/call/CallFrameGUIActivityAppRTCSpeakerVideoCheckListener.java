/*
 * Copies the video-call speaker toggle's checked state into the activity's static
 * setSpeakerphoneOn handler each time it changes.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityAppRTCSpeakerVideoCheckListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCSpeakerVideoCheckListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CallFrameGUIActivityAppRTC.setSpeakerphoneOn(this.activity, isChecked);
    }
}
