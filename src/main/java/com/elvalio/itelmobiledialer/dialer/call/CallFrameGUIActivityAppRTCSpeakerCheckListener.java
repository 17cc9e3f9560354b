/*
 * Switches the call audio between the speaker and the earpiece when the speaker toggle changes. A
 * plugged-in wired headset blocks the switch.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityAppRTCSpeakerCheckListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivityAppRTC activity;

    CallFrameGUIActivityAppRTCSpeakerCheckListener(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With a wired headset on, the toggle is set back to its previous state and the audio
        // route is left as it was.
        if (this.activity.audioManager.isWiredHeadsetOn()) {
            this.activity.speakerToggle.setChecked(!isChecked);
            return;
        }
        // speakerOn is flipped from its own value, not copied from isChecked, so it stays in step
        // with the switch only if the two agreed beforehand.
        if (this.activity.speakerOn) {
            this.activity.speakerOn = false;
            this.activity.applySpeakerRoute(this.activity.speakerOn);
            this.activity.speakerRouted = false;
        } else {
            this.activity.speakerOn = true;
            this.activity.applySpeakerRoute(this.activity.speakerOn);
            this.activity.speakerRouted = true;
        }
        // This receives the opposite of the new checked state, so checking the toggle passes
        // false.
        this.activity.updateAudioRoute(!isChecked);
    }
}
