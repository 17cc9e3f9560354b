/*
 * Check-change listener that passes the new checked state to the call screen's
 * setNoiseSuppression, turning suppression on when checked and off when unchecked.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import android.widget.CompoundButton;

final class CallFrameGUIActivityNoiseSuppressionCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallFrameGUIActivity activity;

	CallFrameGUIActivityNoiseSuppressionCheckListener(CallFrameGUIActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		activity.setNoiseSuppression(isChecked);
	}
}
