/*
 * Copies the video toggle's checked state into the activity's setVideoEnabled each time the toggle
 * changes, whether the user or the code changed it.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityAppRTCVideoCheckListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCVideoCheckListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.activity.setVideoEnabled(isChecked);
    }
}
