/*
 * Copies the noise-suppression toggle's checked state into the activity's static
 * setNoiseSuppression handler each time the toggle changes, including changes made in code.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityAppRTCNoiseSuppressionCheckListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCNoiseSuppressionCheckListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CallFrameGUIActivityAppRTC.setNoiseSuppression(this.activity, isChecked);
    }
}
