/*
 * Copies the mute toggle's checked state directly into setMicrophoneMuted. Checked passes true and
 * unchecked passes false, so the switch and the mute request always carry the same value.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityAppRTCMuteCheckListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCMuteCheckListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CallFrameGUIActivityAppRTC.setMicrophoneMuted(this.activity, isChecked);
    }
}
