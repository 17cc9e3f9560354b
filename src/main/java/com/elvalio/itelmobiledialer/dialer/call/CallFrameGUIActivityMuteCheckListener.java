/*
 * Check-change listener that passes the new checked state to the call screen's setMuted, so the
 * switch and the mute state move together.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityMuteCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityMuteCheckListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean check) {
		activity.setMuted(check);
	}
}
