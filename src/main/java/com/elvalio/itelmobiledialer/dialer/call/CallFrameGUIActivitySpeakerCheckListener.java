/*
 * Check-change listener for the speaker switch. While a wired headset is plugged in, it sets the
 * switch back to its previous state. Otherwise it inverts speakerOn and applies the new value
 * through setSpeakerphone.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivitySpeakerCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivitySpeakerCheckListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean check) {
		if( activity.audioManager.isWiredHeadsetOn()) {
			activity.speakerSwitch.setChecked(!check);
		} else {
			// The new state comes from speakerOn, not from check, so the switch and the speaker
			// can drift apart. speakerForced is true only after turning the speaker on.
			if (activity.speakerOn) {
		        activity.speakerOn = false;
		        activity.setSpeakerphone(activity.speakerOn);
		        activity.speakerForced = false;
		    } else {
		        activity.speakerOn = true;
		        activity.setSpeakerphone(activity.speakerOn);
		        activity.speakerForced = true;
		    }
		}
	}
}
