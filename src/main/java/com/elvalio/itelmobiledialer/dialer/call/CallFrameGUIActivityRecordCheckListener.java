/*
 * Check-change listener that passes the new checked state to the call screen's setRecording,
 * starting recording when checked and stopping it when unchecked.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityRecordCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityRecordCheckListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		activity.setRecording(isChecked);
	}

}
