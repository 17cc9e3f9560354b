/*
 * Turns movement of one voice-gain seek bar into a gain value. The value is stored on the activity
 * and on the SIPProvider singleton, then the change is reported to the activity.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameGUIActivityAppRTCOrgGainSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCOrgGainSeekBarListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Adding one keeps the stored gain at 1 or more, so progress 0 gives gain 1 and progress 9
        // gives gain 10.
        int value = (progress + 1);
        this.activity.orgVoiceGain = value;
        // The same value goes into the shared SIPProvider instance, so code that reads the
        // singleton sees it too.
        SIPProvider.getInstance().orgVoiceGain = value;
        // Both fields are set before these handlers run, so the handlers see the new value.
        CallFrameGUIActivityAppRTC.onGainSeekBarChanged(this.activity, bar);
        CallFrameGUIActivityAppRTC.applyGainChange(this.activity, bar, value);
    }
}
