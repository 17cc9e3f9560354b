package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityAppRTC$9 implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTC$9(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checked state maps straight to noise suppression: checked turns it on, and unchecked
        // off.
        CallFrameGUIActivityAppRTC.setNoiseSuppression(this.activity, isChecked);
    }
}
