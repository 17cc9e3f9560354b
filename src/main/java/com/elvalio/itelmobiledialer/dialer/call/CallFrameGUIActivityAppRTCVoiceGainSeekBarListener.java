/*
 * Saves the overall voice-gain level from a seek bar, both in a static SIPProvider field and in
 * the activity's preferences.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class CallFrameGUIActivityAppRTCVoiceGainSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCVoiceGainSeekBarListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
        // The raw level is stored with no +1 offset, unlike the other gain listeners, so progress
        // 0 stores 0.
        SIPProvider.voiceGainValue = level;
        // apply() writes the preference in the background, and this runs on every progress change,
        // including changes made in code.
        this.activity.prefs.edit().putInt("voice_gain_value", level).apply();
    }
}
